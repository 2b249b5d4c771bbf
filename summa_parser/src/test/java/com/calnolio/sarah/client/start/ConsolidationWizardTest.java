/*
 * Drives the liabilities consolidation wizard from opening to booking, and supplies setup that the
 * other consolidation tests reuse. consolidationStep builds two areas with matching January
 * bookings, a consolidation area, a unit and partner per area, a circle over both units and a
 * liabilities consolidation config. config finds that config's id, and journal waits for the
 * journal node. The test opens a read step through the wizard's new-entry action, aborts it and
 * opens it again. It then checks a unit's value and a column width rule, and checks that saving
 * lists the entry.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.wizard.NewLegalConsolidationBookingUserAction;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * The liabilities consolidation wizard in the journal of a consolidation area (Belege › Neu › Schuldenkonsolidierung),
 * its entry opened as the wizard's action hands it to the journal (its dialog needs a display), over two units with
 * partners referencing the areas Mutter AG and Tochter AG, made behind their licence checks, which book 1410 and 1610.
 */
class ConsolidationWizardTest {

	/**
	 * Package-visible so the other tests read their steps for the same month.
	 */
	static final Month JANUARY = Month.create(TestServer.YEAR, 1);

	@Test
	void theWizardsEntryShowsTheUnitsValuesInEditModeAndIsBookedInTheJournal(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// the wizard opens on the default valuation level when none was chosen before
			assertEquals(model.valuationLevel().getObjectID(), new ClarkAppFrameViewConfigImpl().getDefaultBookingValuationLevel().getObjectID());
			// Builds the areas, units, circle and config that the wizard reads.
			FinancialAreaTreeDataNode consolidation = consolidationStep(model);
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			ExplorerViewModel tree = section.getExplorer().getViewModel();
			TreeDataNode journal = journal(tree);
			// the journal's tree, to which the wizard's action hands the new entry
			Field delegate = JournalDPSectionController.class.getDeclaredField("treeViewModelDelegate");
			delegate.setAccessible(true);
			// The journal's tree view model, which the wizard's action is given as the tree to
			// hand the new entry to.
			BookingTreeViewModel booking = (BookingTreeViewModel) delegate.get(section.getDetailPanel().getDetailPanelController());
			// Read once; both openings below use this same container.
			AccountConsolidationBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readAccountConsolidationBEDataContainer(
					consolidation.getObjectID(), config(consolidation), new Period[] {JANUARY}, model.actual().getObjectID());
			// The step gets the actual booking model and the consolidation area before the wizard
			// opens it.
			step.setBasicData(model.actual(), consolidation, step.getName());
			// Abbrechen of the new entry in edit mode drops it from the journal
			SwingUtilities.invokeAndWait(() -> NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
					ConsolidationMainType.LIABILITIES_CONSOLIDATION, journal, section.getExplorerContext(), booking)
					.initNewEventNode(null, step));
			// An empty task: it returns only once the tasks the action queued have run, so the
			// abort finds the entry open.
			SwingUtilities.invokeAndWait(() -> { });
			// abortChanges returns true when the abort went through.
			SwingUtilities.invokeAndWait(() -> assertTrue(section.getDetailPanel().getPanelStateController().abortChanges()));
			// A one-element array, because a lambda may only capture effectively final locals; the
			// event dispatch thread writes the count back through it.
			int[] entries = new int[1];
			SwingUtilities.invokeAndWait(() -> entries[0] = tree.getChildCount(journal));
			// Zero children: the aborted entry left no node under the journal.
			assertEquals(0, entries[0]);
			SwingUtilities.invokeAndWait(() -> NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
					ConsolidationMainType.LIABILITIES_CONSOLIDATION, journal, section.getExplorerContext(), booking)
					.initNewEventNode(null, step));
			SwingUtilities.invokeAndWait(() -> { });
			DetailPanel panel = section.getDetailPanel();
			// The second opening leaves the panel in edit mode, where the unit values are read.
			assertTrue(panel.getPanelStateController().isEditing());

			// 1410 Forderungen: Mutter 9.000,00 (its unit rows below the account)
			LNTreeTableModel values = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0).getModel();
			List<String> shown = new ArrayList<>();
			// Polls at most 100 times, 100 ms apart; shown is cleared each round, so the failure
			// message lists the last read only.
			for (int i = 0; i < 100 && !shown.contains("Mutter 9.000,00"); i++) {
				Thread.sleep(100);
				shown.clear();
				SwingUtilities.invokeAndWait(() -> {
					// The root's first child is the 1410 row, the first account in the config's
					// accountList; its children are the unit rows.
					Object receivable = values.getChild(values.getRoot(), 0);
					for (int unit = 0; unit < values.getChildCount(receivable); unit++) {
						Object node = values.getChild(receivable, unit);
						// Each unit row gives its name and the value of the column before last,
						// for example "Mutter 9.000,00" from 900000 hundredths.
						shown.add(node + " " + values.getDataItem(node, values.getColumnCount() - 2));
					}
				});
			}
			assertTrue(shown.contains("Mutter 9.000,00"), shown.toString());
			// Konto dragged wider while the last column, Soll/Haben, gives way: the Buchung column keeps its stored width
			// (columns Konto, Buchung 01, Soll/Haben 01; the table stores the widths that changed)
			LNTreeTableFormatModel format = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0).getFormatModel();
			// A scale of 1.0 reads stored widths unscaled, so both reads compare like with like.
			UIScaleContext scale = new UIScaleContext(1.0);
			List<Integer> widths = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				widths.add(format.getColumnWidth(1, scale));
				// Column 0 goes to 290 and column 2 to 60 in one call; column 1, Buchung, is not
				// in the array.
				format.setColumnWidth(new ColumnWidthContainer[] {new ColumnWidthContainer(0, 290), new ColumnWidthContainer(2, 60)});
				widths.add(format.getColumnWidth(1, scale));
			});
			// assertEquals on the boxed Integers compares by value, so widths above 127 also
			// match.
			assertEquals(widths.get(0), widths.get(1));

			// Speichern, before the values of 1610 are read, waits for them and books it balanced, and the open journal lists it
			boolean[] saved = new boolean[1];
			// commitChanges returns whether saving went through.
			SwingUtilities.invokeAndWait(() -> saved[0] = panel.getPanelStateController().commitChanges());
			assertTrue(saved[0]);
			String[] listed = new String[1];
			// Polls at most 50 times, 100 ms apart; listed[0] starts null and never equals the
			// name, so at least one read happens.
			for (int i = 0; i < 50 && !step.getName().toString().equals(listed[0]); i++) {
				Thread.sleep(100);
				// Column 0 of the root's first child's first child, the first entry in the
				// journal; String.valueOf turns a missing item into "null".
				SwingUtilities.invokeAndWait(() -> listed[0] = String.valueOf(tree.getDataItem(tree.getChild(tree.getChild(tree.getRoot(), 0), 0), 0)));
			}
			assertEquals(step.getName().toString(), listed[0]);
		}
	}

	/**
	 * Waits up to about ten seconds for the explorer tree to load and returns the root's first
	 * child; on timeout it returns null.
	 */
	static TreeDataNode journal(ExplorerViewModel tree) throws Exception {
		Object[] journal = new Object[1];
		for (int i = 0; i < 100 && journal[0] == null; i++) {
			Thread.sleep(100);
			// Read on the event dispatch thread; a null root or a root without children counts as
			// not loaded yet.
			SwingUtilities.invokeAndWait(() -> journal[0] = tree.getRoot() == null || tree.getChildCount(tree.getRoot()) == 0 ? null
					: tree.getChild(tree.getRoot(), 0));
		}
		return (TreeDataNode) journal[0];
	}

	/**
	 * Mutter AG books 1410 against 8400 and Tochter AG 4711 against 1610, 9.000,00 in January; a circle over their units
	 * books into the consolidation area with a liabilities consolidation of 1410 and 1610, its difference on 9991.
	 */
	static FinancialAreaTreeDataNode consolidationStep(TestServer.BookingModel model) throws Exception {
		long parent = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Mutter AG"), model.euro().getObjectID(), 1700L);
		// Both areas use euro and 1700L, the same value the consolidation area's dialog passes as
		// generalLedger below.
		long daughter = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter AG"), model.euro().getObjectID(), 1700L);
		// 1410 on the debit side and 1610 on the credit side; 9991 serves as both difference
		// accounts of the config.
		AccountTreeDataNode receivable = TestServer.BookingModel.account("1410 Forderungen", DebitCreditType.DEBIT);
		AccountTreeDataNode payable = TestServer.BookingModel.account("1610 Verbindlichkeiten", DebitCreditType.CREDIT);
		AccountTreeDataNode difference = TestServer.BookingModel.account("9991 Differenz", DebitCreditType.DEBIT);
		// 900000 hundredths is 9.000,00: Mutter's debit on 1410 and Tochter's credit on 1610 carry
		// the same amount.
		model.book(parent, receivable, model.revenue(), 900000);
		model.book(daughter, model.expense(), payable, 900000);
		// A mutable copy of the dialog values; firstMonthOfFinancialYear 1 makes January the first
		// month of the financial year.
		Map<String, Object> dialog = new HashMap<>(Map.of("name", List.of("Konsolidierung"), "DefaultTransactionCurrency", model.euro(),
				"generalLedger", new IdentifiableView(1700L), "firstMonthOfFinancialYear", 1));
		ServletAccess.get(AccountingAreaServlet.class).createConsolidationAccountingArea(1401L, dialog, false);
		// The new area is found by its name in the client's data model.
		FinancialAreaTreeDataNode consolidation = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Konsolidierung",
				AccountingAreaTreeDataNode.class);
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		List<ConsolidationCircleMemberContainer> members = new ArrayList<>();
		// Parallel arrays: index 0 is Mutter, index 1 Tochter, matching the loop's two rounds.
		long[] areas = {parent, daughter};
		String[] names = {"Mutter", "Tochter"};
		for (int i = 0; i < 2; i++) {
			// Each round makes a group named after its area, finds it by name, references it to
			// its area and adds its partner, such as "Partner Mutter".
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE(names[i]), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			TreeDataNode unit = find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), names[i], TreeDataNode.class);
			elements.createNewReferences(unit.getObjectID(), List.of(areas[i]));
			TestServer.createPartner("tester", (NameData) UIName.DE("Partner " + names[i]), unit.getObjectID());
			// Each unit has share 1.0; the third argument is true for Mutter only.
			members.add(new ConsolidationCircleMemberContainer(unit, 1.0, i == 0));
		}
		LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
		circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, 1700L, model.euro().getObjectID());
		// get(0) takes the first circle the server lists, which is this one when no other circle
		// exists.
		long circle = circles.readConsolidationCircles().get(0).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// Read, changed and written back whole, so keys not set here keep their stored values.
		Map<String, Object> circlePanel = new HashMap<>(panels.readPanelData(circle));
		circlePanel.put("consolidationBen", consolidation);
		circlePanel.put("memberList", members);
		panels.updateByPanelData(circle, circlePanel);
		circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Schulden MT"), circle);
		// config(consolidation) finds the config just created; its panel data is updated the same
		// read-change-write way.
		Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config(consolidation)));
		// Both accounts are consolidated over all direct units; 9991 takes the difference on
		// either side.
		configPanel.putAll(Map.of("baseValuationLevel", model.valuationLevel(), "targetValuationLevel", model.valuationLevel(), "accountList",
				List.of(receivable, payable), "accountConsolidationUnitMap", Map.of(receivable, allDirect(), payable, allDirect()),
				"defaultDifferenceOrDebitAccount", difference, "defaultDifferenceCreditAccount", difference));
		panels.updateByPanelData(config(consolidation), configPanel);
		return consolidation;
	}

	private static ConsolidationUnitTypeContainer allDirect() {
		return new ConsolidationUnitTypeContainer(ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT);
	}

	static long config(FinancialAreaTreeDataNode consolidation) throws Exception {
		// The area's first liabilities consolidation config; after consolidationStep that is
		// "Schulden MT", the only one it creates.
		return ServletAccess.get(LegalConsolidationServlet.class).readLegalConsolidationList(consolidation.getObjectID(),
				ConsolidationMainType.LIABILITIES_CONSOLIDATION, null, false).get(0).getObjectID();
	}
}
