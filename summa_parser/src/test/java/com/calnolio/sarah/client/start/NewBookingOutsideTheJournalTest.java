/*
 * Two tests of making a Beleg outside the journal. The first shows the new-Beleg dialog through
 * BusinessEventDetailPanelDialogBuilder for an entry whose parent is a folder nested in the
 * journal. The test thread presses OK by polling the open dialogs, then checks both the expense
 * account's split-up and the folder's children on the server. The second test builds a
 * JournalFolderSelectionField before the journal's folders are read and polls its model until it
 * lists them. Each test runs in its own TestSession.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.panelwidgets.DefaultPanelModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.client.sections.journal.JournalFolderSelectionField;
import com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.SplitUpServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XOKCancelDialog;

/**
 * Belege anzeigen › Neu › Buchung (a display is needed to show it): the new Beleg's dialog, shown for the plain view
 * NewDefaultBEUserAction makes outside the journal, starts from its container and OK stores the Beleg in the Ordner chosen.
 */
class NewBookingOutsideTheJournalTest {

	/** Read before any test's TestSession switches the JVM to headless (AWT keeps the first answer). */
	private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

	@Test
	void okStoresTheBelegMadeOutsideTheJournal(@TempDir Path data) throws Exception {
		// Skipped rather than failed when AWT reports no display.
		assumeFalse(HEADLESS, "the dialog needs a display");
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = ValueCellPopupTest.bookedInTheUnitsArea(model, 12345);
			// The OID of the Konzern organisation element is used later in the split-up key.
			long unit = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(OrganisationElementDataModelGenerator.class).getRoot(), "Konzern")
					.getObjectID();
			FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			// the Ordner chosen in the dialog: a folder inside a folder of the journal
			JournalKey key = new JournalKey(area, 1201L);
			// The journal data model is cast to MapTreeDataModel so the tree of one JournalKey can
			// be taken from it; the register call on the next line makes the generator read that
			// key.
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			// An empty invokeAndWait waits for every event already queued on the event dispatch
			// thread, so whatever the read queued there has run before the journal's tree is used.
			SwingUtilities.invokeAndWait(() -> { });
			// The outer folder Umlagen Lager is created under the journal's root, and Juli under
			// it on the next line, so the Beleg lands two levels down.
			IdentifiableView outer = ServletAccess.get(JournalServlet.class).createJournalFolder(journals.getTreeDataModel(key).getRoot().getObjectID(),
					Name.valueOf("Umlagen Lager"));
			TreeDataNode folder = (TreeDataNode) ServletAccess.get(JournalServlet.class).createJournalFolder(outer.getObjectID(), Name.valueOf("Juli"));
			// The entry books 5000 on the expense account against -5000 on revenue, so it
			// balances.
			DefaultBEContainer entry = TestServer.journalEntry("NeuB", areaNode, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(),
					model.revenue(), 5000, -5000);
			// The parent set here is the Ordner in which OK stores the Beleg.
			entry.setParent(folder);
			// A UIController with an empty store callback, and a container holding a new
			// SectionManager, are installed so the dialog builder finds a current UI container.
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			ExtrasMenuClientTest.Container container = new ExtrasMenuClientTest.Container(new SectionManager());
			UIController.getInstance().setCurrentUIContainer(container);
			// invokeLater returns at once, leaving the test thread free to poll the windows while
			// the dialog is up.
			SwingUtilities.invokeLater(() -> new BusinessEventDetailPanelDialogBuilder(null, container, new ClarkAppFrameViewConfigImpl(), null)
					.showNewBusinessEvent(new IdentifiableView(Name.TYPE.convert(UIName.DE("Buchung")),
							"com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent"),
							entry, UIName.DE("Neue Buchung")));
			// OK in the Beleg's dialog; any other dialog (a refusal's message) is closed
			List<String> shown = new ArrayList<>();
			// Polls up to 20 times at 500 ms until a dialog titled Neue Buchung has been seen.
			// Each pass records the title of every showing JDialog, so any extra or repeated
			// dialog makes the joined titles differ from the expected Neue Buchung.
			for (int tries = 0; tries < 20 && !shown.contains("Neue Buchung"); tries++) {
				Thread.sleep(500);
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							shown.add(((JDialog) window).getTitle());
							// The XWindow behind a Swing dialog is kept as a client property of
							// its root pane; only an XOKCancelDialog has an OK button to press.
							Object dialog = ((JDialog) window).getRootPane().getClientProperty(XWindow.class);
							if (dialog instanceof XOKCancelDialog) {
								((XOKCancelDialog) dialog).getOkButton().doClick();
							} else {
								// A WINDOW_CLOSING event closes the dialog the way its close
								// button would.
								window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
							}
						}
					}
				});
			}
			MonthRange january = new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 1));
			// One assertEquals checks both the joined dialog titles and the names of the business
			// events in the expense account's January split-up, sorted and comma-joined, so a
			// failure shows both values.
			assertEquals(List.of("Neue Buchung", "Beleg,NeuB"), List.of(String.join(",", shown),
					ServletAccess.get(SplitUpServlet.class).readAccountValueSplitUp(new SplitUpKey(model.expense().getObjectID(), unit, 1201L,
							model.valuationLevel().getObjectID(), 1355L, model.euro().getDisplayCurrencyOID(), 4203L, -9999L, january, false))
							.getUnmodifiableEntries().stream().map(split -> split.getBusinessEvent().getName().toString()).sorted().collect(Collectors.joining(","))));
			// Flushes the event dispatch thread so the journal's tree reflects the stored Beleg.
			SwingUtilities.invokeAndWait(() -> { });
			// The outer folder is picked among the root's children by its OID; its first child is
			// Juli, the folder chosen as Ordner.
			TreeDataNode july = (TreeDataNode) ((TreeDataNode) journals.getTreeDataModel(key).getRoot().getChildren().stream()
					.filter(node -> ((TreeDataNode) node).getObjectID() == outer.getObjectID()).findFirst().orElseThrow()).getChildren().get(0);
			// Juli holds exactly the new Beleg and nothing else.
			assertEquals("[NeuB]", july.getChildren().stream().map(node -> ((TreeDataNode) node).getNameData().toString()).collect(Collectors.toList()).toString());
		}
	}

	/** Neu › Buchung's Ordner field made before the client has read the journal's folders: it lists them once they come in. */
	@Test
	void theOrdnerFieldWaitsForTheJournalsFolders(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = ValueCellPopupTest.bookedInTheUnitsArea(model, 12345);
			FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			// The Belege section is opened so the field has a section context to work in.
			ExplorerDetailSection section = FinancialAreaPanelsTest.open("Belege", new JournalSectionGenerator(), null);
			// The panel model supplies the area and the time level for which the field reads the
			// journal.
			DefaultPanelModel panelModel = new DefaultPanelModel();
			panelModel.set("financialArea", areaNode);
			panelModel.set("timeLevel", model.actual());
			JournalFolderSelectionField field = new JournalFolderSelectionField();
			// The field is initialised and activated on the event dispatch thread, before any read
			// of the folders.
			SwingUtilities.invokeAndWait(() -> {
				field.initSelectionField(section.getEDSContext(), panelModel, "journalFolder");
				field.activate();
			});
			int[] listed = new int[1];
			// Polls up to 50 times at 100 ms, about five seconds, reading the model's size on the
			// event dispatch thread until it is no longer zero.
			for (int tries = 0; tries < 50 && listed[0] == 0; tries++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> listed[0] = ((DefaultTreeSelectionFieldModel) field.getTreeSelectionFieldModel()).getSize());
			}
			// Exactly one entry is listed once the folders have come in.
			assertEquals(1, listed[0]);
		}
	}
}
