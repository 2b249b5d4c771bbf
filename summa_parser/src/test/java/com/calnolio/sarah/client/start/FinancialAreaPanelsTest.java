/*
 * Tests that open the financial areas' sections the way the client does, each against its own
 * session under a temporary folder, and check what their detail panels show and keep. Each test
 * first builds its data on the server, through the servlets or the TestServer helpers. It then
 * calls open(), which installs a UIController and a container and generates and selects the
 * section on the event thread, and picks a tree node with select(), which finds the node by name
 * through node(). An edit takes three steps: enterEditMode, then set on the DP section model that
 * is current afterwards, then commit(). The saved value is then read back from the server through
 * PanelDataServlet.readPanelData. The field() helper and private constructors or methods reached
 * by reflection give access to dialog internals that have no public access.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.AccountingAreaElementSectionGenerator;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.ConsolidationAreaElementSectionGenerator;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.OrganisationSubTotalDPSection;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.OrganisationElementSectionGenerator;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.AuditTrailFinancialAreaTableModel;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.AuditTrailReportTab;
import com.calnolio.summa.client.sections.audittrail.sectiongenerator.AuditTrailSectionGenerator;
import com.calnolio.summa.client.sections.financialAreaTable.AccountingAreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaTreeTableModel;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea.NewAccountingAreaDialogCreator;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import ln.base_data.text.Name;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * The detail panels of the financial areas, opened in their sections as the client opens them on an accounting area
 * "BK1" made behind the licence check ({@link TestServer#createAccountingArea}): each shows the model's data, and an
 * edit saved in it is kept.
 */
class FinancialAreaPanelsTest {

	/**
	 * Makes BK1 with the euro as transaction currency and 1700L as ledger, checks that both appear
	 * in the area's panel, and checks that a carry-forward account chosen in edit mode is stored
	 * on the server.
	 */
	@Test
	void theAccountingAreaPanelShowsItsCurrencyAndLedgerAndKeepsAChosenCarryForwardAccount(@TempDir Path data) throws Exception {
		// Try-with-resources closes the session when the test ends, also when an assertion fails.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// The returned long is the new area's object ID; it later keys the server read of the
			// saved panel data.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			ExplorerDetailSection section = open("Buchungskreise", new AccountingAreaElementSectionGenerator(), "BK1");
			DetailPanel panel = section.getDetailPanel();
			// The first current DP section is taken as the area's own panel; its model is read by
			// key, so a renamed key would make these casts fail on null.
			DPSectionModel areaPanel = panel.getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals(model.euro().getObjectID(), ((IdentifiableView) areaPanel.get("DefaultTransactionCurrency")).getObjectID());
			assertEquals(1700L, ((IdentifiableView) areaPanel.get("generalLedger")).getObjectID());

			// Bearbeiten shows the panel anew on the data the server holds then
			assertTrue(panel.getPanelStateController().enterEditMode());
			// The model fetched before edit mode is not reused: the set below has to reach the
			// model the panel shows after enterEditMode.
			areaPanel = panel.getCurrentDPSections().get(0).getDPSectionModel();
			areaPanel.set("cancelCarryForward", model.revenue());
			// commit() returns what commitChanges returned, so false here means the save was
			// refused.
			assertTrue(commit(panel));
			// Read back from the server and not from the client model, so the check proves the
			// value was stored.
			assertEquals(model.revenue().getObjectID(), ((IdentifiableView) ServletAccess.get(PanelDataServlet.class).readPanelData(area)
					.get("cancelCarryForward")).getObjectID());
			// the area stays chosen in the tree, which the saved change reached
			SwingUtilities.invokeAndWait(() -> { });
			// Column 0 of the view model holds the node's name; String.valueOf turns a missing
			// item into "null", which fails the comparison.
			assertEquals("BK1", String.valueOf(section.getExplorer().getViewModel().getDataItem(section.getExplorer().getCurrentExplorerNode(), 0)));
		}
	}

	/** Neu › Buchungskreis asked again (its name taken) offers the Hauptbuch chosen before, also one not first in the list. */
	@Test
	void theNewAreaDialogOffersTheLedgerItIsGiven(@TempDir Path data) throws Exception {
		// A second general ledger is created so that a ledger list with more than one entry
		// exists.
		try (TestSession session = TestSession.start(data)) {
			// The ledger is put under the workspace element found by name in the licence-filtered
			// data model.
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newGeneralLedger().setName("Zweitbuch")
					.setMnemonic("Zw").setGsMnemonic("ZW").setDebitEqualsCredit(true).build(), find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class),
					"Berichten und Analysieren").getObjectID());
			// Cleared between the ledger's creation and the ledger list built from the data models
			// below.
			DataModelAccess.clear();
			// Index 1 picks the second ledger in the list; with fewer than two entries get(1)
			// throws and the test fails.
			WorkspaceElementTreeDataNode second = StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER).get(1);
			// A controller is installed before the dialog is made, as open() also does before it
			// generates a section.
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			// A one-element array carries the result out of the lambda, because captured locals
			// must be effectively final.
			Object[] offered = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					// The private constructor is found by its exact parameter types; any change to
					// its signature makes this throw NoSuchMethodException, which the catch below
					// turns into a failure.
					Constructor<NewAccountingAreaDialogCreator> make = NewAccountingAreaDialogCreator.class.getDeclaredConstructor(UIContext.class,
							ln.base_data.Data.class, ClarkAppFrameViewConfig.class, List.class, Integer.class, TransactionCurrencyTreeDataNode.class,
							WorkspaceElementTreeDataNode.class);
					make.setAccessible(true);
					// The Integer and the transaction currency are passed as null, the list holds
					// the name BK2, and the second ledger is passed as the one the dialog is to
					// offer.
					NewAccountingAreaDialogCreator creator = make.newInstance(new ExtrasMenuClientTest.Container(new SectionManager()), UIName.DE("Buchungskreis"),
							new ClarkAppFrameViewConfigImpl(), new ArrayList<>(List.of("BK2")), null, null, second);
					// the form is built as the dialog is shown
					java.lang.reflect.Method show = NewAccountingAreaDialogCreator.class.getDeclaredMethod("buildThen", Runnable.class);
					show.setAccessible(true);
					// An empty continuation is passed, since the check only needs the form to be
					// built.
					show.invoke(creator, (Runnable) () -> { });
					// The private ledgerField is read after the form exists, and its selected item
					// is the ledger the dialog offers.
					offered[0] = ((ListSelectionField) field(creator, "ledgerField")).getSelectedItem();
				} catch (ReflectiveOperationException e) {
					// Checked reflection exceptions cannot leave a Runnable, so they are wrapped;
					// invokeAndWait rethrows the wrapper inside an InvocationTargetException, and
					// the test fails.
					throw new IllegalStateException(e);
				}
			});
			assertEquals(second, offered[0]);
		}
	}

	/**
	 * A consolidation group "Tochter" holds a reference to BK1; the reference's panel must name
	 * the area as its target and must keep a quote saved in edit mode.
	 */
	@Test
	void theReferencePanelNamesTheAreaItPointsToAndKeepsAQuote(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// The area is made with the same euro currency and ledger 1700L as in the first test.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Tochter"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			// The group is found by name in the organisation element model; the reference created
			// under it points at the area's ID.
			elements.createNewReferences(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Tochter", TreeDataNode.class).getObjectID(),
					List.of(area));
			// Selecting "BK1" picks the first node whose name contains that text in depth-first
			// order, here the reference below Tochter.
			DetailPanel panel = open("Organisationselemente", new OrganisationElementSectionGenerator(), "BK1").getDetailPanel();
			DPSectionModel reference = panel.getCurrentDPSections().get(0).getDPSectionModel();
			IdentifiableView target = (IdentifiableView) reference.get("target");
			assertEquals(area, target.getObjectID());
			// The delegate class shows that the target is the accounting area object itself and
			// not merely an element with the same ID.
			assertEquals(PersistentAccountingArea.class.getName(), target.getDelegateClass());

			assertTrue(panel.getPanelStateController().enterEditMode());
			reference = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// Only the double value 0.5 is checked after the save; the other constructor arguments
			// are not read back.
			reference.set("quote", new PercentageNumber(0.5, 7, true));
			assertTrue(commit(panel));
			// The reference's own oid is read here, not area, so the quote is read from the
			// reference object.
			assertEquals(0.5, ((PercentageNumber) ServletAccess.get(PanelDataServlet.class).readPanelData((Long) reference.get("oid")).get("quote"))
					.doubleValue());
		}
	}

	/** A reference's "Summe" chosen in Organisationselemente shows its panel, the Summe of the area referenced. */
	@Test
	void aReferencesSummeShowsItsPanel(@TempDir Path data) throws Exception {
		// Builds the same Tochter group and BK1 reference as the test above, then selects the
		// first node named with "Summe".
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Tochter"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			elements.createNewReferences(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Tochter", TreeDataNode.class).getObjectID(),
					List.of(area));
			// The depth-first search takes the first node whose name holds "Summe"; the match is
			// case-sensitive, so a name such as "Zwischensumme" would not match.
			DPSection summe = open("Organisationselemente", new OrganisationElementSectionGenerator(), "Summe").getDetailPanel()
					.getCurrentDPSections().get(0);
			// The classes are compared for equality, so a subclass of the expected section would
			// also fail.
			assertEquals(OrganisationSubTotalDPSection.class, summe.getClass());
			assertEquals("Summe", summe.getDPSectionModel().get("name").toString());
		}
	}

	/** A Summenzeile's "Summe nur bis zur vorherigen Summenzeile berechnen" is kept by Speichern, ticked and unticked. */
	@Test
	void aSubTotalKeepsCalcToPreviousSubTotalThroughSpeichern(@TempDir Path data) throws Exception {
		// A subtotal under Tochter has its flag saved as true and then as false.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Tochter"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			TreeDataNode tochter = find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Tochter", TreeDataNode.class);
			// The subtotal is created under the group by its object ID, with no attributes.
			elements.createOrganisationSubTotal(tochter.getObjectID(), NameAndAttributes.valueOf(Name.valueOf("Zwischensumme")), false, Map.of());
			// The ID is read from the model after the creation, since the creation call itself
			// returns nothing that is used here.
			long subTotal = find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Zwischensumme", TreeDataNode.class).getObjectID();
			DetailPanel panel = open("Organisationselemente", new OrganisationElementSectionGenerator(), "Zwischensumme").getDetailPanel();
			// The second pass undoes the first, so a flag that stays true after the first save
			// fails the second check.
			for (boolean ticked : new boolean[] {true, false}) {
				// Edit mode and the set run together on the event thread; each pass starts a new
				// edit mode after the previous commit.
				SwingUtilities.invokeAndWait(() -> {
					assertTrue(panel.getPanelStateController().enterEditMode());
					panel.getCurrentDPSections().get(0).getDPSectionModel().set("calcToPrevSubtotal", ticked);
				});
				// commit() is called off the event thread because it calls invokeAndWait itself,
				// which Swing forbids on the event thread.
				assertTrue(commit(panel));
				// The boolean is boxed, so the test compares it with the stored Boolean through
				// equals.
				assertEquals(ticked, ServletAccess.get(PanelDataServlet.class).readPanelData(subTotal).get("calcToPrevSubtotal"));
			}
		}
	}

	/**
	 * The timeout stops the test if a save or a wait on the event thread hangs.
	 */
	@Test
	@Timeout(60)
	void theAuditTrailPanelKeepsTheAreaChosenForItAndListsItOnce(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// This find overload also takes the area's ID, so it matches the tree node of this
			// very area.
			TreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", TreeDataNode.class, area);
			DetailPanel panel = open("Audit Trails", new AuditTrailSectionGenerator(), "Audit Trail - Buchungen").getDetailPanel();
			DPSectionModel trail = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// its Audit Trail tab chosen keeps Drucken usable, as the tab has it, outside the edit mode too
			DPSectionTabManager tabs = (DPSectionTabManager) field(panel.getCurrentDPSections().get(0), "tabManager");
			// The first tab of the report tab type is selected; if no such tab exists, get()
			// throws and the test fails.
			SwingUtilities.invokeAndWait(() -> tabs.setSelectedTab(tabs.getTabs().stream().filter(AuditTrailReportTab.class::isInstance).findFirst().get()));
			// The Drucken button is found by its tooltip among the buttons in the selected tab and
			// must be enabled.
			assertTrue(JournalEntryPanelsTest.components(tabs.getSelectedTab(), LNButton.class).stream().anyMatch(button -> "Drucken".equals(button.getToolTipText())
					&& button.isEnabled()));

			// chosen in the trail's dialog (Buchungskreise und Perioden) in edit mode, and saved
			assertTrue(panel.getPanelStateController().enterEditMode());
			// The model is fetched again, because edit mode replaces the one read before.
			trail = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// Turned off so that the explicit area list below is what gets saved.
			trail.set("areAllFinancialAreas", false);
			// The list is passed as a mutable ArrayList holding the one area node.
			trail.set("accountingAreas", new ArrayList<>(List.of(areaNode)));
			assertTrue(commit(panel));
			// loadData runs after the save, so the table below is built from the model as reloaded
			// and not from the sets above.
			trail.loadData();
			// The table model is built directly on the trail model, with a value organizer and a
			// predicate that accepts every entry.
			AuditTrailFinancialAreaTableModel table = new AuditTrailFinancialAreaTableModel(trail, null, new AccountingAreaValueOrganizer(trail), open -> true);
			// One child of the root, equal to the chosen area and a leaf, means the area is listed
			// once, with nothing below it.
			assertEquals(1, table.getChildCount(table.getRoot()));
			assertEquals(area, ((IdentifiableView) table.getChild(table.getRoot(), 0)).getObjectID());
			assertTrue(table.isLeaf(table.getChild(table.getRoot(), 0)));
		}
	}

	/**
	 * Buchungsbericht (offered with FI-Basis), its dialog made as the action makes it: all areas are chosen at first and
	 * listed, and a box ticked takes its bookings in.
	 */
	@Test
	void theBookingReportDialogListsAllAreasAndTakesTheBookingsTicked(@TempDir Path data) throws Exception {
		// The booking report dialog is made by its private constructor, and its area table and
		// import checkbox are checked.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// The dialog class is loaded by its name, and its constructor is found by exact
			// parameter types.
			Constructor<?> create = Class.forName("com.calnolio.summa.client.misc.BusinessEventReportDialog").getDeclaredConstructor(UIContext.class,
					boolean.class, boolean.class, BusinessEventReportContainer.class);
			create.setAccessible(true);
			// The context and the container are passed as null, and the two booleans as false and
			// true.
			Object dialog = create.newInstance(null, false, true, null);
			// The dialog's private tree table model holds the rows of areas.
			FinancialAreaTreeTableModel areas = (FinancialAreaTreeTableModel) field(dialog, "treeTableModel");
			// Only the top-level rows are scanned; anyMatch lets other areas appear too, as long
			// as the new one is among them.
			assertTrue(IntStream.range(0, areas.getChildCount(areas.getRoot()))
					.anyMatch(row -> ((IdentifiableView) areas.getChild(areas.getRoot(), row)).getObjectID() == area));
			// doClick runs on the event thread, and invokeAndWait returns only after the click's
			// listeners have run.
			SwingUtilities.invokeAndWait(((LNCheckBox) field(dialog, "importBookingsCheckBox"))::doClick);
			// The flag is read from the container the dialog holds, which the click is expected to
			// have changed.
			assertTrue(((BusinessEventReportContainer) field(dialog, "container")).isImportBookings());
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class, so a field declared in a superclass throws
	 * NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Konzerne: a consolidation unit chosen shows its panel, which names the dimension element it refers to ("Bezug auf");
	 * the element's panel links its partner (made behind the partner licence check), and in Bearbeiten its Währung is chosen.
	 */
	@Test
	void aConsolidationUnitsPanelNamesTheDimensionElementItRefersTo(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			// Under the group, child 0 is used as the parent for the dimension and child 1 as the
			// parent for the consolidation area, so the test depends on that order of children.
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern West"))), false);
			TreeDataNode group = find(tree, "Konzern West", TreeDataNode.class);
			// The name is passed as a list of strings in a mutable HashMap.
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension West"))), false);
			groups.createConsolidationDimensionElement(find(tree, "Dimension West", TreeDataNode.class).getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Holding K"), null)))), false);
			// The consolidation area refers to Holding K by the element's object ID.
			TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK West"), group.getChildren().get(1).getObjectID(),
					model.euro().getObjectID(), find(tree, "Holding K", TreeDataNode.class).getObjectID());
			// The partner is made for Holding K, and later its link must show on Holding K's
			// panel.
			TestServer.createPartner("tester", (NameData) UIName.DE("Partner K"), find(tree, "Holding K", TreeDataNode.class).getObjectID());
			ExplorerDetailSection section = open("Konzerne", new ConsolidationAreaElementSectionGenerator(), "KK West");
			// The search starts at the current node, KK West, so the Holding K found is the one
			// below the unit and not the dimension element elsewhere.
			SwingUtilities.invokeAndWait(() -> {
				Explorer explorer = section.getExplorer();
				explorer.setCurrentExplorerNode(explorer.getTreePath(node(explorer.getViewModel(), explorer.getCurrentExplorerNode(), "Holding K")), 0);
			});
			List<String> links = new ArrayList<>();
			// The text of each hyperlink in the panel is collected; the message shows all of them
			// if the assertion fails.
			JournalEntryPanelsTest.components(section.getDetailPanel(), LNHyperlink.class).forEach(link -> links.add(String.valueOf(link.getTextAsData())));
			assertTrue(links.contains("Holding K"), links.toString());
			// The search now starts at the root, so the first Holding K in depth-first order is
			// chosen, and its panel must link Partner K.
			select(section.getExplorer(), "Holding K");
			links.clear();
			JournalEntryPanelsTest.components(section.getDetailPanel(), LNHyperlink.class).forEach(link -> links.add(String.valueOf(link.getTextAsData())));
			assertTrue(links.contains("Partner K"), links.toString());
			// Edit mode and the currency choice run together on the event thread; getElementAt(1)
			// needs at least two currencies in the field.
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(section.getDetailPanel().getPanelStateController().enterEditMode());
				TransactionCurrencySelectionField currency = JournalEntryPanelsTest.components(section.getDetailPanel(), TransactionCurrencySelectionField.class).get(0);
				currency.getModel().setSelectedItem(currency.getModel().getElementAt(1));
			});
			// The save has to succeed with the new currency.
			assertTrue(commit(section.getDetailPanel()));
		}
	}

	/**
	 * Organisationselemente: a Konsolidierungskreis pasted as reference on a group, its unit's reference and its storno
	 * reference show their panels, each naming what it refers to ("Bezug auf").
	 */
	@Test
	void aConsolidationCirclesReferencesNameWhatTheyReferTo(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			// The group name "Konzern N14" is used here in the consolidation tree and again below
			// in the organisation element tree, which are separate models.
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern N14"))), false);
			TreeDataNode group = find(tree, "Konzern N14", TreeDataNode.class);
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension N14"))), false);
			groups.createConsolidationDimensionElement(find(tree, "Dimension N14", TreeDataNode.class).getObjectID(), new HashMap<>(
					Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Hafen K"), null)))), false);
			// The returned ID of the consolidation area is what the organisation group references
			// below.
			long circle = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK N14"), group.getChildren().get(1).getObjectID(),
					model.euro().getObjectID(), find(tree, "Hafen K", TreeDataNode.class).getObjectID());
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern N14"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			elements.createNewReferences(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Konzern N14", TreeDataNode.class).getObjectID(),
					List.of(circle));
			// A null name leaves the node selection to the section itself.
			ExplorerDetailSection section = open("Organisationselemente", new OrganisationElementSectionGenerator(), null);
			Explorer explorer = section.getExplorer();
			// The reference is searched from the root of the view model.
			Object reference = node(explorer.getViewModel(), explorer.getViewModel().getRoot(), "KK N14");
			// below the reference: Hafen K, Summe vor Konsolidierung, Konsolidierung (with the storno reference), Konzernergebnis
			Object storno = explorer.getViewModel().getChild(explorer.getViewModel().getChild(reference, 2), 0);
			List<String> shown = new ArrayList<>();
			// Each node is selected in turn, and its panel's links are added to the shared list in
			// that order.
			for (Object chosen : List.of(reference, node(explorer.getViewModel(), reference, "Hafen K"), storno)) {
				SwingUtilities.invokeAndWait(() -> explorer.setCurrentExplorerNode(explorer.getTreePath(chosen), 0));
				JournalEntryPanelsTest.components(section.getDetailPanel(), LNHyperlink.class).forEach(link -> shown.add(String.valueOf(link.getTextAsData())));
			}
			// Each of the three panels gives two links, the change history and then its target;
			// the reference names KK N14, and both the unit's reference and the storno reference
			// name Hafen K.
			assertEquals(List.of("\u00c4nderungshistorie", "KK N14", "\u00c4nderungshistorie", "Hafen K", "\u00c4nderungshistorie", "Hafen K"), shown);
			// the storno reference chosen last takes Bearbeiten and Speichern
			SwingUtilities.invokeAndWait(() -> assertTrue(section.getDetailPanel().getPanelStateController().enterEditMode()));
			// The save runs on the storno reference, which is the node selected last.
			assertTrue(commit(section.getDetailPanel()));
			// Events the save posted are drained before the session is closed.
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	/**
	 * Sets up a USD-to-EUR conversion on an area, creates a historical rates element on the
	 * journal, and saves a description in its panel.
	 */
	@Test
	void aHistoricalRatesPanelOpensAndKeepsItsBeschreibung(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
			// A USD transaction currency is created under 1351L.
			currencies.createTransactionCurrencies(1351L, new String[] {"USD"}, 2, false);
			CurrencyTreeDataModel tree = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
			// The conversion goes from the USD node under 1351L to the EUR node under 1350L and is
			// stored under 1324L.
			currencies.createCurrencyConversion(List.of((TransactionCurrencyTreeDataNode) CurrencyRateImportTest.child(tree, 1351L, "USD")),
					List.of((DisplayCurrencyTreeDataNode) CurrencyRateImportTest.child(tree, 1350L, "EUR")), 1324L);
			// Cleared before the conversion is looked up again in the data model below.
			DataModelAccess.clear();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK Sued"), model.euro().getObjectID(), 1700L);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The area's panel data is copied into a HashMap, so that a key can be put whatever
			// kind of map the server returned.
			Map<String, Object> areaPanel = new HashMap<>(panels.readPanelData(area));
			// The conversion is found by its display name under 1324L and set as the area's only
			// conversion.
			areaPanel.put("currencyConversions", List.of(CurrencyRateImportTest.child(
					DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), 1324L, "USD -> EUR")));
			// The whole map is written back, with the area's other values as read.
			panels.updateByPanelData(area, areaPanel);
			// Belege is opened with nothing selected, since the Journal node may not be in the
			// tree yet.
			ExplorerDetailSection section = open("Belege", new JournalSectionGenerator(), null);
			Explorer explorer = section.getExplorer();
			// select() can only find a node that is already in the tree, so the test waits for
			// Journal first.
			await(explorer, "Journal");
			select(explorer, "Journal");
			// Neu › Umrechnung mit historischen Kursen on the journal, behind the licence its menu asks for
			currencies.createHistoricalRateBEHandlerByUser(Name.valueOf("Kurse Werk Sued"), ((TreeDataNode) explorer.getCurrentExplorerNode()).getObjectID(),
					area, model.actual().getObjectID());
			// The new element reaches the tree only after the server's change, so the test waits
			// for it before selecting it.
			await(explorer, "Kurse Werk Sued");
			// its panel opens (its list's actions are asked before the list is read)
			select(explorer, "Kurse Werk Sued");
			DetailPanel panel = section.getDetailPanel();
			// Edit mode and the description are set together on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(panel.getPanelStateController().enterEditMode());
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("descriptionMediaDocument", MediaDocument.fromString("Stichtagskurse", false));
			});
			assertTrue(commit(panel));
			// The ID comes from the node selected now, and the text is trimmed before the
			// comparison, so whitespace around it does not count.
			assertEquals("Stichtagskurse", ((MediaDocument) panels.readPanelData(((TreeDataNode) section.getExplorer().getCurrentExplorerNode())
					.getObjectID()).get("descriptionMediaDocument")).getText().trim());
		}
	}

	/**
	 * Saves the panel's edit as its Speichern button does on the event thread, the server's answer awaited (without the
	 * please-wait dialog a headless client can't show) before the thread goes on with the changes it brought.
	 */
	static boolean commit(DetailPanel panel) throws Exception {
		// A one-element array carries the save's result out of the worker thread.
		boolean[] committed = new boolean[1];
		// The event thread stays blocked inside this task until the save thread ends, so the
		// events the save queues run only after the task returns.
		SwingUtilities.invokeAndWait(() -> {
			// The save runs on its own thread, so the blocking server call does not run on the
			// event thread directly.
			Thread save = new Thread(() -> committed[0] = panel.getPanelStateController().commitChanges());
			save.start();
			try {
				// An interrupt while waiting is rethrown unchecked and fails the calling test.
				save.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		// join() makes the worker's write to the array visible here, after invokeAndWait has
		// returned.
		return committed[0];
	}

	/**
	 * The section of the workspace element, built, made the current one and selected on the event thread as the client
	 * does, with the first node of its tree whose name holds the text chosen (none without a text).
	 */
	static ExplorerDetailSection open(String workspaceElement, SectionGenerator generator, String name) throws Exception {
		// Each call makes and installs a new controller with a store callback that does nothing,
		// replacing the controller installed before.
		UIController ui = new UIController(new ClarkUserViewConfig(), stored -> { });
		UIController.install(ui);
		// A new container with its own section manager holds the one section this call opens.
		UIContainer frame = new ExtrasMenuClientTest.Container(new SectionManager());
		ui.setCurrentUIContainer(frame);
		// The section class is looked up by the workspace element's name through another test's
		// helper.
		SectionClass sectionClass = GeneralLedgerSectionTest.sectionClass(workspaceElement);
		ExplorerDetailSection[] section = new ExplorerDetailSection[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The section is generated on the event thread with no first config argument, and
				// the result is cast to an explorer-detail section.
				section[0] = (ExplorerDetailSection) generator.generate(
						new SectionGeneratorConfig(null, frame, new ClarkAppFrameViewConfigImpl()), sectionClass);
			} catch (InsufficientSectionAccessException e) {
				throw new IllegalStateException(e);
			}
			// The section class is registered before the section is made current and then told it
			// is selected.
			frame.getSectionManager().registerSectionClass(sectionClass);
			frame.getSectionManager().setCurrentSection(section[0]);
			section[0].selected();
		});
		if (name != null) {
			// select() is called after the event task, because it calls invokeAndWait itself.
			select(section[0].getExplorer(), name);
		}
		return section[0];
	}

	/** Chooses the node whose name holds the text in the explorer's tree. */
	static void select(Explorer explorer, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> explorer.setCurrentExplorerNode(explorer.getTreePath(node(explorer.getViewModel(),
				explorer.getViewModel().getRoot(), name)), 0));
	}

	/** Waits (a few seconds at most) until the explorer's tree, read or changed by the server, shows a node whose name holds the text. */
	static void await(Explorer explorer, String name) throws Exception {
		// 50 tries with 100 ms sleeps give about five seconds, plus the time spent on the event
		// thread; if the node never appears the method returns without failing.
		Object[] found = new Object[1];
		// The loop stops as soon as a node has been found.
		for (int i = 0; i < 50 && found[0] == null; i++) {
			Thread.sleep(100);
			// The tree is searched on the event thread, where the server's changes to it are
			// applied.
			SwingUtilities.invokeAndWait(() -> found[0] = node(explorer.getViewModel(), explorer.getViewModel().getRoot(), name));
		}
	}

	/**
	 * Depth-first, pre-order search: the node itself is tested before its children, so the start
	 * node can match; for example "BK1" would also match a node named "BK10".
	 */
	static Object node(ExplorerViewModel tree, Object node, String name) {
		// Column 0 holds the name; String.valueOf turns a null item into "null", which is then
		// searched as text.
		if (String.valueOf(tree.getDataItem(node, 0)).contains(name)) {
			return node;
		}
		for (int i = 0; i < tree.getChildCount(node); i++) {
			// The first match in any child's subtree ends the search, so earlier children win over
			// later ones.
			Object found = node(tree, tree.getChild(node, i), name);
			if (found != null) {
				return found;
			}
		}
		// Null means no node in this subtree holds the text.
		return null;
	}
}
