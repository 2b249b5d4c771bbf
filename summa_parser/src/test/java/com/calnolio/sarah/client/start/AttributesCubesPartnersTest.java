/*
 * Drives client detail panels and servlets against a TestSession started on a temporary directory.
 * The tests cover attribute renames and deletion, the Standard-Partner's panel, the Dynamische
 * Kontenbezeichnungen panel, a cube's lock and a script folder's tabs. Each test holds its session
 * in try-with-resources, so it is closed when the test ends. A DetailPanel is built by setting its
 * context, then its controller, then announcing the section selection and the node change, with
 * Swing work run through SwingUtilities.invokeAndWait. Text fields are found by walking the
 * component tree for a label's exact text and taking the next text field after it.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.permission.SecurityManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;
import com.calnolio.summa.client.sections.attribute.AttributeDetailPanelController;
import com.calnolio.summa.client.sections.script.controllers.ScriptDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.PanelStateController;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner.LegalEntityPartnerDetailPanelController;
import com.calnolio.summa.client.misc.sections.BIIntegrationSectionGenerator;
import com.calnolio.summa.client.sections.biintegration.CubeDPSection;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.biintegration.BIIntegrationManagerServletImpl;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AttributeModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * The attribute section renames and deletes an attribute, an element's attribute tab offers the attributes of its
 * dimension, the Standard-Partner is renamed in its panel, Dynamische Kontenbezeichnungen keeps a changed name, and a cube's panel gives up its lock on Abbrechen: as the
 * client does them, with the GMT attribute made as its set-up action makes it.
 */
class AttributesCubesPartnersTest {

	/**
	 * Object ID under which the Standard-Partner's panel data is written and read through
	 * PanelDataServlet; the node itself is found by name, so this ID must belong to that same
	 * partner for the saved values to show on it.
	 */
	private static final long STANDARD_PARTNER = 4201L;

	/**
	 * Renames and deletes through TreeEditServlet while holding the attribute model fetched before
	 * either change, so the checks show that this open model follows the server's edits without a
	 * re-fetch.
	 */
	@Test
	void aRenamedAttributeShowsInTheOpenTreeAndADeletedOneStaysGone(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel attributes = createGMTAttribute();
			TreeDataNode gmt = GeneralLedgerSectionTest.find(attributes.getRoot(), "GMT");
			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			// Renamed by object ID; nothing fetches the tree again, so the next lookup reads the
			// model already held.
			edit.updateName(gmt.getObjectID(), Name.valueOf("Zeitzone"), false);
			assertNotNull(GeneralLedgerSectionTest.find(attributes.getRoot(), "Zeitzone"));

			// The delete of the single ID answers with an empty set; the held tree must then no
			// longer contain the renamed node.
			assertEquals(Set.of(), edit.deleteObjects(List.of(gmt.getObjectID())));
			assertNull(GeneralLedgerSectionTest.find(attributes.getRoot(), "Zeitzone"));
		}
		// The first session is closed here and the second starts on the same directory, so a root
		// with no children shows the delete outlived the restart.
		try (TestSession session = TestSession.start(data)) {
			assertEquals(0, DataModelAccess.<TreeDataModel>get(AttributeDataModelGenerator.class).getRoot().getChildCount());
		}
	}

	/**
	 * Edits the attribute field and the name on the event thread, then sends the model's map under
	 * the model's lock and reads the data back to check both; finally an empty name is sent
	 * directly and must be refused.
	 */
	@Test
	void theStandardPartnersPanelOffersTheAttributeByNameAndKeepsTheNewName(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The session user's permissions are installed in the client before the panel is built
			// and put into edit mode.
			installUser();
			// Called for the lookup only; the node is not kept, the attribute just has to exist
			// before the partner panel reads its attributes.
			GeneralLedgerSectionTest.find(createGMTAttribute().getRoot(), "GMT");
			TreeDataModel partners = DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class);
			TreeDataNode standard = GeneralLedgerSectionTest.find(partners.getRoot(), "Standard-Partner");
			// One-element array: the lambda given to invokeAndWait can only capture effectively
			// final locals, so the model is handed out through its slot.
			ConsolidatableElementDPSectionModel[] model = new ConsolidatableElementDPSectionModel[1];
			SwingUtilities.invokeAndWait(() -> {
				DetailPanel panel = new DetailPanel();
				panel.setDetailPanelContext(new SummaClientTest.Context(standard, panel));
				panel.setDetailPanelController(new LegalEntityPartnerDetailPanelController());
				// Same opening order as the other panel tests here: context, controller, section
				// selected, node changed.
				panel.sectionSelected();
				panel.explorerNodeChanged();
				// The assertion requires enterEditMode to answer true before any field is changed.
				assertTrue(panel.getPanelStateController().enterEditMode());
				// the attribute has no value yet; its field carries its name, the name is taken as typed
				field(panel, "GMT:").setText("UTC+1");
				field(panel, "Name:").setText("Standardpartner DE");
				// The first current section's model holds both the lock and the value map that the
				// save below sends.
				model[0] = (ConsolidatableElementDPSectionModel) panel.getCurrentDPSections().get(0).getDPSectionModel();
			});
			// Speichern sends the panel's values under its lock (here without the dialog that waits for the answer)
			ServletAccess.get(PanelDataServlet.class, model[0].getLock(), true).updateByPanelDataIncludingIdentifiableName(STANDARD_PARTNER,
					model[0].getMap(), false);
			// The partner tree fetched before the save already shows the new name.
			assertNotNull(GeneralLedgerSectionTest.find(partners.getRoot(), "Standardpartner DE"));
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Copied into a HashMap so the name can be replaced below without touching the map the
			// servlet returned.
			Map<String, Object> saved = new HashMap<>(panels.readPanelData(STANDARD_PARTNER));
			// String.valueOf compares by text, so the check holds for whatever type the stored
			// value has, as long as it reads UTC+1.
			assertEquals("UTC+1", String.valueOf(((Map<?, ?>) saved.get("attributeValueMap")).get("GMT_KEY")));

			// no code keeps the Standard-Partner's name fixed, but an empty name is refused
			saved.put("name", Name.NIL);
			// Sent through a servlet got without a panel's lock; the exception must carry the
			// server's message for a missing name.
			ServerAccessException refused = assertThrows(ServerAccessException.class,
					() -> panels.updateByPanelDataIncludingIdentifiableName(STANDARD_PARTNER, saved, false));
			assertEquals("Bitte geben Sie einen Namen an.", refused.getMessage());
		}
	}

	/** An attribute value read anew is shown in its field, and the model keeps it as read, unchanged. */
	@Test
	void anAttributeValueReadAnewIsShownAndKeptAsRead(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installUser();
			GeneralLedgerSectionTest.find(createGMTAttribute().getRoot(), "GMT");
			TreeDataNode standard = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(LegalEntityPartnerTreeDataModelGenerator.class).getRoot(),
					"Standard-Partner");
			SwingUtilities.invokeAndWait(() -> {
				DetailPanel panel = new DetailPanel();
				panel.setDetailPanelContext(new SummaClientTest.Context(standard, panel));
				panel.setDetailPanelController(new LegalEntityPartnerDetailPanelController());
				panel.sectionSelected();
				panel.explorerNodeChanged();
				ConsolidatableElementDPSectionModel model = (ConsolidatableElementDPSectionModel) panel.getCurrentDPSections().get(0).getDPSectionModel();
				// A first value goes in before the one under test, so the second putValue replaces
				// a value already present, as a fresh read does.
				model.putValue("attributeValueMap", Map.of("GMT_KEY", Name.valueOf("UTC+1")));
				Name read = Name.valueOf("UTC+2");
				model.putValue("attributeValueMap", Map.of("GMT_KEY", read));
				assertEquals("UTC+2", field(panel, "GMT:").getText());
				// assertSame: the model keeps the very Name instance put in, not a copy or a value
				// taken back from the field.
				assertSame(read, ((Map<?, ?>) model.get("attributeValueMap")).get("GMT_KEY"));
				// Putting values from outside does not count as a change, so propHasChanged stays
				// false after both puts.
				assertFalse(model.propHasChanged().get());
			});
		}
	}

	/**
	 * Opens the BI-Integration section on a new cube, lets another writer change the BI tree, then
	 * enters and aborts edit mode; node and section must survive the tree change and the lock must
	 * be free afterwards.
	 */
	@Test
	void abbrechenReleasesTheCubesLockAlsoWhenTheTreeChangedWhileLocking(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installUser();
			// The cube is found below in the BI tree by the name given here.
			ServletAccess.get(BIIntegrationManagerServlet.class).createFinancialViewCube(4120L, Name.valueOf("Bilanz"), CubeType.VIEW);
			TreeDataNode cube = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(BIIntegrationDataModelGenerator.class).getRoot(),
					"Bilanz");
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// Its section class is what the section generator builds the section from.
			WorkspaceElementTreeDataNode bi = (WorkspaceElementTreeDataNode) GeneralLedgerSectionTest.find(workspace.getRoot(), "BI-Integration");
			DefaultExplorerDetailSection[] section = new DefaultExplorerDetailSection[1];
			SwingUtilities.invokeAndWait(() -> {
				// generate throws a checked exception, which a Runnable lambda cannot pass on, so
				// it is wrapped in an unchecked one that invokeAndWait then reports.
				try {
					section[0] = (DefaultExplorerDetailSection) new BIIntegrationSectionGenerator()
							.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), bi.getSectionClass());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				section[0].selected();
				// Selects the cube's path in the section's explorer; the first detail section must
				// then be a CubeDPSection.
				section[0].getExplorer().setCurrentExplorerNode(section[0].getExplorer().getTreePath(cube), 0);
			});
			assertInstanceOf(CubeDPSection.class, section[0].getDetailPanel().getCurrentDPSections().get(0));

			// another session makes a subset: the tree changes with the answer to the lock of Bearbeiten
			TestServer.write("tester", "subset", () -> {
				new BIIntegrationManagerServletImpl().createFinancialDimensionSubset(4110L, Name.valueOf("Konten"), DimensionType.ACCOUNT);
				return 0L;
			});
			SwingUtilities.invokeAndWait(() -> {
				PanelStateController state = section[0].getDetailPanel().getPanelStateController();
				assertTrue(state.enterEditMode());
				// assertSame: the explorer must still point at the cube node found before the tree
				// changed.
				assertSame(cube, section[0].getExplorer().getCurrentExplorerNode());
				assertInstanceOf(CubeDPSection.class, section[0].getDetailPanel().getCurrentDPSections().get(0));
				// abortChanges must answer true; this is the Abbrechen step whose lock release is
				// checked next.
				assertTrue(state.abortChanges());
			});
			// Takes the cube's lock again from the test; the check that Abbrechen gave it up rests
			// on this call finishing without an exception.
			new Lock().lockObject(cube.getObjectID());
		}
	}

	/**
	 * Renames the partner in edit mode, commits through the shared helper, and collects every
	 * JLabel text in the panel to find the new name among them.
	 */
	@Test
	void speichernOfARenamedPartnerShowsTheNewNameInThePanelsTitle(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installUser();
			TreeDataNode standard = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(LegalEntityPartnerTreeDataModelGenerator.class).getRoot(),
					"Standard-Partner");
			// Made outside invokeAndWait and never reassigned, so the lambdas capture it directly
			// instead of through an array.
			DetailPanel panel = new DetailPanel();
			SwingUtilities.invokeAndWait(() -> {
				panel.setDetailPanelContext(new SummaClientTest.Context(standard, panel));
				panel.setDetailPanelController(new LegalEntityPartnerDetailPanelController());
				panel.sectionSelected();
				panel.explorerNodeChanged();
				assertTrue(panel.getPanelStateController().enterEditMode());
				field(panel, "Name:").setText("Standard-Partner Nord");
			});
			// The commit runs between the two event-thread blocks and must answer true.
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			SwingUtilities.invokeAndWait(() -> {
				List<String> labels = new ArrayList<>();
				JournalEntryPanelsTest.components(panel, JLabel.class).forEach(label -> labels.add(label.getText()));
				// The supplier builds the failure message only if the assertion fails, listing
				// every label text found.
				assertTrue(labels.contains("Standard-Partner Nord"), labels::toString);
			});
		}
	}

	/**
	 * Attribute › Dynamische Kontenbezeichnungen shows the model's names, takes typing in Bearbeiten only, keeps the
	 * category chosen over Bearbeiten, and shows the name saved when it is chosen again.
	 */
	@Test
	void theDynamicAccountNamesShowTheModelsNamesAndKeepOneChangedInBearbeiten(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installUser();
			// Holds the panel across the two event-thread blocks around the commit.
			DetailPanel[] panel = new DetailPanel[1];
			SwingUtilities.invokeAndWait(() -> {
				panel[0] = dynamicAccountNames();
				JTextField positionAccount = accountNameField(panel[0], 0);
				assertEquals("Positionskonto - %1", positionAccount.getText());
				assertFalse(positionAccount.isEditable());
				// Saldowechsel auf Positionsebene chosen in the category list, then Bearbeiten
				JournalEntryPanelsTest.components(panel[0], SheetTable.class).get(0).getSelectionModel().setSelection(new LNTableSelection(1, 0), true, true);
				assertTrue(panel[0].getPanelStateController().enterEditMode());
				// The FormPanel around the second name field must be visible, so the row chosen
				// before Bearbeiten is the one shown in edit mode.
				assertTrue(SwingUtilities.getAncestorOfClass(FormPanel.class, JournalEntryPanelsTest.components(panel[0], LocalizableNameField.class).get(1)).isVisible());
				assertTrue(accountNameField(panel[0], 1).isEditable());
				accountNameField(panel[0], 1).setText("Wechsel %1 nach %2");
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel[0]));
			SwingUtilities.invokeAndWait(() -> {
				// After the commit the edited panel has left edit mode, so the field is read-only
				// again.
				assertFalse(accountNameField(panel[0], 1).isEditable());
				// Fresh panels read the stored names: row 1 shows the saved text, row 0 its
				// unchanged one.
				assertEquals("Wechsel %1 nach %2", accountNameField(dynamicAccountNames(), 1).getText());
				assertEquals("Positionskonto - %1", accountNameField(dynamicAccountNames(), 0).getText());
			});
		}
	}

	/** A folder shows no Attribute tab where no attribute applies to its elements (GMT applies to no internal element). */
	@Test
	void aFolderShowsNoAttributeTabWhereNoAttributeApplies(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installUser();
			createGMTAttribute();
			// The script tree's root node is the folder whose panel is opened.
			TreeDataNode scripts = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
			SwingUtilities.invokeAndWait(() -> {
				DetailPanel panel = new DetailPanel();
				panel.setDetailPanelContext(new SummaClientTest.Context(scripts, panel));
				panel.setDetailPanelController(new ScriptDetailPanelController());
				// Only the node change is announced here, without sectionSelected, before the tabs
				// are read.
				panel.explorerNodeChanged();
				JTabbedPane tabs = JournalEntryPanelsTest.components(panel, JTabbedPane.class).get(0);
				List<String> titles = new ArrayList<>();
				for (int tab = 0; tab < tabs.getTabCount(); tab++) {
					titles.add(tabs.getTitleAt(tab));
				}
				// The exact list, in order, leaves no room for an Attribute tab even though GMT
				// exists.
				assertEquals(List.of("Allgemein", "Beschreibung", "Verhalten bei Fehlern"), titles);
			});
		}
	}

	/** The panel of the section's overview node, opened as choosing it opens it. */
	private static DetailPanel dynamicAccountNames() {
		// Each call builds a new panel, so a caller calling it again reads what the server holds,
		// not an edited panel's state.
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new SummaClientTest.Context(new OverviewTreeDataNode(3900L, (NameData) UIName.DE("Dynamische Kontenbezeichnungen")), panel));
		panel.setDetailPanelController(new AttributeDetailPanelController());
		panel.sectionSelected();
		panel.explorerNodeChanged();
		return panel;
	}

	/** The name field of the category in the row (0 Positionskonto, 1 Saldowechsel auf Positionsebene). */
	private static JTextField accountNameField(DetailPanel panel, int row) {
		// The row-th LocalizableNameField in component order, then the first JTextField inside it;
		// this depends on the fields being laid out in row order.
		return JournalEntryPanelsTest.components(JournalEntryPanelsTest.components(panel, LocalizableNameField.class).get(row), JTextField.class).get(0);
	}

	/** The permissions of the logged-in user hold in the client, as its start makes them hold. */
	private static void installUser() throws Exception {
		// Must run inside a started session, since the user is read from the server.
		SessionUser user = ServletAccess.get(SessionServlet.class).readSessionUser();
		SecurityManager.installForClient(new UserSecurityManager(user, user.getPermissionStore()));
	}

	/** The attribute tree, with the GMT attribute made in its root as the section's set-up action makes it. */
	private static TreeDataModel createGMTAttribute() throws Exception {
		TreeDataModel attributes = DataModelAccess.get(AttributeDataModelGenerator.class);
		// The attribute is made under the root's object ID; the model returned is the instance
		// fetched before the call, so callers find the new node in it.
		ServletAccess.get(AttributeModelServlet.class).createOEMAttribute(attributes.getRoot().getObjectID());
		return attributes;
	}

	/** The text field after the label with the text in the panel's sections. */
	private static JTextField field(DetailPanel panel, String label) {
		// Searches each current section in turn and returns the first match, so a label found in
		// two sections resolves to the earlier one; no match anywhere fails the test.
		for (Component section : panel.getCurrentDPSections()) {
			JTextField found = field((Container) section, label);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static JTextField field(Container container, String label) {
		// labelSeen is local to one container level, so the label and the field's holder must be
		// siblings; a label found deeper does not carry up.
		boolean labelSeen = false;
		for (Component component : container.getComponents()) {
			// Exact text match, colon included, as callers pass "GMT:" or "Name:".
			if (component instanceof JLabel && label.equals(((JLabel) component).getText())) {
				labelSeen = true;
			} else if (labelSeen && firstTextField(component) != null) {
				return firstTextField(component);
			} else if (component instanceof Container) {
				JTextField found = field((Container) component, label);
				if (found != null) {
					return found;
				}
			}
		}
		// null tells the caller to keep looking in the next sibling or section.
		return null;
	}

	/**
	 * Depth-first, pre-order: the component itself if it is a text field, else the first one found
	 * among its children in order; null if none.
	 */
	private static JTextField firstTextField(Component component) {
		if (component instanceof JTextField) {
			return (JTextField) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				JTextField found = firstTextField(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
