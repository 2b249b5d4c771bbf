package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.adam.client.sections.sales.MemoDPSection;
import com.calnolio.adam.client.sections.sales.filter.ContactFilterDialogCreator;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.MemoContainer;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;

import ln.base_data.i18n.UIName;
import ln.base_data.time.point.Date;

/**
 * The sales contacts behind the CRM check: a company and its person made as the server makes them, their sections
 * opened and saved as the client opens and saves them.
 */
class SalesContactsTest {

	/**
	 * A person opens with its flags and keeps a flag ticked; on its memo section Neues Memo and Speichern keep a memo,
	 * with the text typed for it, Memo löschen and Speichern delete it; its street and Bemerkungen are kept. Its company opens
	 * too, and both open after a restart without the CRM licence.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aPersonOpensWithItsFlagsAndKeepsTheMemosAddedAndDeleted(@TempDir Path data) throws Exception {
		long tree;
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			tree = WorkspaceTreeNodeKindsTest.createTree("Vertrieb");
			long company = TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(), NodeIDs.COMPANY, "Kontor Elbe GmbH");
			long person = TestServer.createNode("tester", company, NodeIDs.PERSON, "Berg");
			FlagTreeDataNode flag = ServletAccess.get(FlagServlet.class).updateFlagList(List.of(FlagTreeDataNode.createNewFlag(UIName.DE("Mailkontakt"))), false).get(0);
			TreeDataNode node = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0).getChildren().get(0);
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, node);

			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("flagList", new ArrayList<>(List.of(flag)));
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("streetName", "Hafenweg 2");
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("mediaDocument", MediaDocument.fromString("Stammkunde", true));
			button(section(panel), "Neues Memo").doClick();
			// the memo's text typed, then Speichern at once
			((MediaDocumentSource) field(section(panel), "documentSource")).changedByEditor(new MediaDocumentSource.EditorCallback() {
				@Override
				public boolean isValid() {
					return true;
				}

				@Override
				public MediaDocument createMediaDocument(boolean withFatObjects) {
					return MediaDocument.fromString("Rückruf", true);
				}
			});
			assertTrue(panel.getPanelStateController().commitChanges());
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			assertEquals(flag.getObjectID(), ((IdentifiableView) ((List<?>) panels.readPanelData(person).get("flagList")).get(0)).getObjectID());
			assertEquals(List.of("Rückruf"), ((List<MemoContainer>) panels.readPanelData(person).get("memoList")).stream().map(memo -> memo.getDescription().getText(true)).toList());

			panel = WorkspaceTreeNodeKindsTest.open(tree, node);
			assertTrue(panel.getPanelStateController().enterEditMode());
			button(section(panel), "Memo löschen").doClick();
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals(List.of(), panels.readPanelData(person).get("memoList"));
			WorkspaceTreeNodeKindsTest.open(tree, WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0));
		}
		// the street stays under the model file's attribute "street", which data folders hold
		try (ZipFile model = new ZipFile(data.resolve("model.zip").toFile())) {
			assertTrue(new String(model.getInputStream(model.getEntry("WorkspaceManager.xml")).readAllBytes(), StandardCharsets.UTF_8).contains(" street=\"Hafenweg 2\""));
		}
		// without the CRM licence the model has no flags to look the contacts' flags up in; it still starts, and the
		// company's and the person's panels open, the person's with its street and no flags
		try (TestSession session = TestSession.start(data)) {
			TreeDataNode company = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0);
			WorkspaceTreeNodeKindsTest.open(tree, company);
			DPSectionModel person = WorkspaceTreeNodeKindsTest.open(tree, company.getChildren().get(0)).getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals("Hafenweg 2", person.get("streetName"));
			assertEquals("Stammkunde", ((MediaDocument) person.get("mediaDocument")).getText(true).trim());
			assertEquals(List.of(), person.get("flagList"));
		}
	}

	/**
	 * A person's address choice: Automatisch shows the address of the company the person works for, Individuell the
	 * person's own; each is kept through Speichern and a restart, and the Serienbrief's address follows it.
	 */
	@Test
	void aPersonsAddressChoiceIsShownAndKept(@TempDir Path data) throws Exception {
		long tree;
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			tree = WorkspaceTreeNodeKindsTest.createTree("Vertrieb");
			long company = TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(), NodeIDs.COMPANY, "Kontor Elbe GmbH");
			TestServer.createNode("tester", company, NodeIDs.PERSON, "Lager");
			TestServer.createNode("tester", company, NodeIDs.PERSON, "Meier");
			TreeDataNode companyNode = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0);
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, companyNode);
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("streetName", "Am Kai 1");
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("city", "Hamburg");
			assertTrue(panel.getPanelStateController().commitChanges());

			panel = WorkspaceTreeNodeKindsTest.open(tree, person(tree, "Meier"));
			assertEquals(Boolean.TRUE, panel.getCurrentDPSections().get(0).getDPSectionModel().get("addressTypeAutomatic"));
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("lastName", "Meier");
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("addressTypeAutomatic", Boolean.FALSE);
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("streetName", "Kaiweg 3");
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("city", "Kiel");
			assertTrue(panel.getPanelStateController().commitChanges());
		}
		try (TestSession session = TestSession.start(data)) {
			DPSectionModel automatic = WorkspaceTreeNodeKindsTest.open(tree, person(tree, "Lager")).getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals(Boolean.TRUE, automatic.get("addressTypeAutomatic"));
			assertEquals("Am Kai 1", automatic.get("automaticAddressStreet"));
			assertEquals(List.of("Kontor Elbe GmbH", "Am Kai 1", "Hamburg"), List.of((String[]) automatic.get("printAddress")));
			DPSectionModel individual = WorkspaceTreeNodeKindsTest.open(tree, person(tree, "Meier")).getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals(Boolean.FALSE, individual.get("addressTypeAutomatic"));
			assertEquals("Kaiweg 3", individual.get("streetName"));
			assertEquals(List.of("Kontor Elbe GmbH", "Meier", "Kaiweg 3", "Kiel"), List.of((String[]) individual.get("printAddress")));
		}
	}

	/**
	 * A serial letter given a filter: right after Speichern its status reads "Konfiguration vollständig" and offers
	 * Serienbrief versenden, as after a reselect.
	 */
	@Test
	void aSerialLetterShowsItsStatusRightAfterSpeichern(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			long tree = WorkspaceTreeNodeKindsTest.createTree("Vertrieb");
			TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(), NodeIDs.SERIAL_LETTER, "Rundschreiben Lager");
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0));
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSection letter = panel.getCurrentDPSections().get(0);
			letter.getDPSectionModel().set("serialLetterContactFilter", new ContactFilterData(SarahAccessBridge.getInstance().getUser()));
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals("Konfiguration vollständig", ((LNLabel) field(letter, "statusLabel")).getText());
			assertTrue(button(letter, "Serienbrief versenden").isUsable());
		}
	}

	/**
	 * A company's and a person's panel in the room of the detail panel at 1400x1000 (741x850), which they scroll sideways
	 * in: the Ort typed and saved is laid out as wide as the field asks, not at its minimum of a few pixels.
	 */
	@Test
	void theOrtOfACompanyAndAPersonIsLaidOutWideEnoughToRead(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			long tree = WorkspaceTreeNodeKindsTest.createTree("Vertrieb");
			long company = TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(), NodeIDs.COMPANY, "Kontor Rhein GmbH");
			TestServer.createNode("tester", company, NodeIDs.PERSON, "Berg");
			TreeDataNode companyNode = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0);
			for (TreeDataNode node : List.of(companyNode, person(tree, "Berg"))) {
				DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, node);
				assertTrue(panel.getPanelStateController().enterEditMode());
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("city", "Mainz");
				assertTrue(panel.getPanelStateController().commitChanges());
				panel = WorkspaceTreeNodeKindsTest.open(tree, node);
				panel.setSize(741, 850);
				layOut(panel);
				Component city = (Component) field(panel.getCurrentDPSections().get(0), node == companyNode ? "cityField" : "automaticCityField");
				assertTrue(city.getWidth() >= city.getPreferredSize().width, city.getWidth() + " of " + city.getPreferredSize().width);
			}
		}
	}

	/** On selection a company's Land and PLZ are laid out as at a first layout at the default split: at their minimum widths, so its right-hand column shows. */
	@Test
	void aCompanysAddressRowIsLaidOutAsAtAFirstLayout(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			long tree = WorkspaceTreeNodeKindsTest.createTree("Vertrieb");
			TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(), NodeIDs.COMPANY, "Kontor Rhein GmbH");
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0));
			panel.setSize(741, 850);
			layOut(panel);
			for (String name : List.of("countryField", "zipCodeField")) {
				Component field = (Component) field(panel.getCurrentDPSections().get(0), name);
				assertEquals(field.getMinimumSize().width, field.getWidth(), name);
			}
		}
	}

	private static void layOut(Component component) {
		if (component instanceof Container) {
			((Container) component).doLayout();
			for (Component child : ((Container) component).getComponents()) {
				layOut(child);
			}
		}
	}

	private static TreeDataNode person(long tree, String name) {
		return WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0).getChildren().stream()
				.filter(node -> name.equals(node.getName().toString())).findFirst().orElseThrow();
	}

	/**
	 * Filter für Kontakte: its "last check" box opens its fields, which it listens to for every change and reads as it
	 * listens, take a day into the filter, and an empty field leaves it as it was; Newsletter senden's dialog is built.
	 */
	@Test
	void theContactFiltersLastCheckTakesADay(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			Constructor<ContactFilterDialogCreator> create = ContactFilterDialogCreator.class.getDeclaredConstructor(UIContext.class, ContactFilterData.class, boolean.class);
			create.setAccessible(true);
			ContactFilterDialogCreator dialog = create.newInstance(null, null, true);
			DayField from = (DayField) field(dialog, "lastCheckFromField");
			// ticking the box, off as the dialog opened, opens its fields to typing
			((LNCheckBox) field(dialog, "lastCheckCheckBox")).doClick();
			assertTrue(from.isEditable());
			from.setValue(null);
			from.setValue(Date.valueOf(2026, 3, 2));
			assertEquals(Date.valueOf(2026, 3, 2), ((ContactFilterData) field(dialog, "filterData")).getFromLastCheck());
			assertEquals(Date.valueOf(2026, 3, 2), ((DayField) field(dialog, "lastCheckToField")).getDate());
			// Newsletter senden builds its dialog's content before it is shown in the dialog
			Constructor<?> send = Class.forName("com.calnolio.adam.client.sections.newsletter.NewsletterSendDialog").getDeclaredConstructor(UIContext.class, AppFrameViewConfig.class);
			send.setAccessible(true);
			send.newInstance(null, new ClarkAppFrameViewConfigImpl());
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Memo löschen right after a memo's text is typed deletes that memo; the text reaches no other memo.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void memoLoeschenRightAfterTypingKeepsTheOtherMemo(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			long tree = WorkspaceTreeNodeKindsTest.createTree("Vertrieb");
			long company = TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(), NodeIDs.COMPANY, "Kontor Elbe GmbH");
			long person = TestServer.createNode("tester", company, NodeIDs.PERSON, "Berg");
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0).getChildren().get(0));
			assertTrue(panel.getPanelStateController().enterEditMode());
			button(section(panel), "Neues Memo").doClick();
			type(section(panel), "Rückruf");
			button(section(panel), "Neues Memo").doClick();
			type(section(panel), "Angebot");
			button(section(panel), "Memo löschen").doClick();
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals(List.of("Rückruf"), ((List<MemoContainer>) ServletAccess.get(PanelDataServlet.class).readPanelData(person).get("memoList")).stream()
					.map(memo -> memo.getDescription().getText(true)).toList());
		}
	}

	private static void type(DPSection section, String text) throws ReflectiveOperationException {
		((MediaDocumentSource) field(section, "documentSource")).changedByEditor(new MediaDocumentSource.EditorCallback() {
			@Override
			public boolean isValid() {
				return true;
			}

			@Override
			public MediaDocument createMediaDocument(boolean withFatObjects) {
				return MediaDocument.fromString(text, true);
			}
		});
	}

	private static DPSection section(DetailPanel panel) {
		return panel.getCurrentDPSections().stream().filter(MemoDPSection.class::isInstance).findFirst().orElseThrow();
	}

	private static LNButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof LNButton && ((LNButton) child).getText().replaceAll("[&_]", "").equals(text)) {
				return (LNButton) child;
			}
			LNButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
