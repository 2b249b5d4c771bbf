/*
 * Tests the consolidation wizards for paired liabilities and for stocks against the partner values
 * booked in the units' areas, each test inside a TestSession started on a temporary directory.
 * Each test books intercompany entries through book, creates a configuration of the wanted type
 * through config, then reads the step container from LegalConsolidationServlet and compares its
 * pairs, relations or sums as strings. The Swing checks walk the component tree through components
 * and run every read and change on the event thread with SwingUtilities.invokeAndWait. Some tests
 * pass as long as saving a step or changing the level's months throws nothing.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static com.calnolio.sarah.client.start.ConsolidationWizardTest.JANUARY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.wizard.NewLegalConsolidationBookingUserAction;
import com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfigDPSection;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import ln.base_data.text.Name;

/**
 * The wizards of the paarweise Schuldenkonsolidierung and of the Konsolidierung der Vorräte over the units of
 * {@link ConsolidationWizardTest}, which read the partner values booked in the areas the units reference.
 */
class ConsolidationPartnerValuesTest {

	/**
	 * Books a receivable at Mutter AG and a liability at Tochter AG against each other, checks the
	 * pair's sums and difference as read by the servlet, then opens the step in the journal and
	 * checks the rows shown once the pair is chosen.
	 */
	@Test
	void thePairsWizardFindsThePartnerValuesBookedInTheAreasTheUnitsReferenceAndShowsAChosenPair(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			// Mutter AG debits 483000 on the intercompany receivable with partner Tochter, and
			// Tochter AG credits 479000 on the intercompany liability with partner Mutter, so the
			// two sides differ.
			book("Mutter AG", "Partner Tochter", TestServer.BookingModel.account("1420 Forderungen IC", DebitCreditType.DEBIT), model.revenue(), 1717L, 483000, model);
			book("Tochter AG", "Partner Mutter", model.expense(), TestServer.BookingModel.account("1620 Verbindlichkeiten IC", DebitCreditType.CREDIT), 1818L,
					479000, model);
			long config = config(consolidation, model, ConsolidationMainType.LIABILITIES_CONSOLIDATION);
			PartnerAccountConsolidationBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readPartnerAccountConsolidationBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {JANUARY}, model.actual().getObjectID());
			List<String> pairs = new ArrayList<>();
			// Each pair becomes one line of both units, each unit's sum and the difference sum for
			// January, so the single assertion checks the number of pairs as well as their values.
			for (Iterator<ConsolidationBECombinationContainer> it = step.getCombinationIterator(); it.hasNext(); ) {
				ConsolidationBECombinationContainer pair = it.next();
				pairs.add(pair.getConsolidationUnit1() + " " + pair.getConsolidationUnit2() + " " + pair.getConsolidationUnitSum(pair.getRelationContainer1(), JANUARY, false, false)
						+ " " + pair.getConsolidationUnitSum(pair.getRelationContainer2(), JANUARY, false, false) + " " + pair.getDifferenceEntriesSum(JANUARY));
			}
			// The credit side is read as negative, so the difference is 483000 + (-479000) = 4000,
			// and only the one pair Mutter–Tochter is found.
			assertEquals(List.of("Mutter Tochter 483000 -479000 4000"), pairs);

			// the step opened in the journal as the wizard's action hands it over: its pair chosen shows the pair's details
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			TreeDataNode journal = ConsolidationWizardTest.journal(section.getExplorer().getViewModel());
			// The action factory needs the controller's BookingTreeViewModel, which is held in the
			// private field treeViewModelDelegate, so it is read through reflection with its
			// access check switched off.
			Field delegate = JournalDPSectionController.class.getDeclaredField("treeViewModelDelegate");
			delegate.setAccessible(true);
			BookingTreeViewModel booking = (BookingTreeViewModel) delegate.get(section.getDetailPanel().getDetailPanelController());
			// The step from the servlet gets the actual level, the consolidation area and its own
			// name before it is handed to the action, as the other tests do before they save a
			// step.
			step.setBasicData(model.actual(), consolidation, step.getName());
			SwingUtilities.invokeAndWait(() -> NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
					ConsolidationMainType.LIABILITIES_CONSOLIDATION, journal, section.getExplorerContext(), booking).initNewEventNode(null, step));
			// An empty invokeAndWait returns only after the events queued by the previous task
			// have run, so the panel built by initNewEventNode is in place before its tables are
			// looked up.
			SwingUtilities.invokeAndWait(() -> { });
			// components lists depth first in component order, so index 0 is the first tree table
			// of the detail panel (the pairs) and index 1 in the block below is the table of the
			// chosen pair's details.
			LNTreeTable table = components(section.getDetailPanel(), LNTreeTable.class).get(0);
			List<String> details = new ArrayList<>();
			// The block runs on another thread and is cut off after 30 seconds, so an event-thread
			// task that never returns fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				// Selects the root's first child in column 0, which is the only pair found above.
				SwingUtilities.invokeAndWait(() -> table.getSelectionModel().setSelection(new LNTreeTableSelection(
						new TreePath(new Object[] {table.getModel().getRoot(), table.getModel().getChild(table.getModel().getRoot(), 0)}), 0)));
				SwingUtilities.invokeAndWait(() -> { });
				SwingUtilities.invokeAndWait(() -> {
					LNTreeTableModel rows = components(section.getDetailPanel(), LNTreeTable.class).get(1).getModel();
					for (int i = 0; i < rows.getChildCount(rows.getRoot()); i++) {
						details.add(String.valueOf(rows.getChild(rows.getRoot(), i)));
					}
				});
			});
			// The details list the two units, one empty row and the sum row, each read through
			// String.valueOf of the node.
			assertEquals(List.of("Mutter", "Tochter", "", "Summe"), details);
		}
	}

	/**
	 * Only Tochter AG books, 360000 on the intercompany goods account with partner Mutter, and the
	 * stocks step is expected to show that value as one relation from Mutter to Tochter.
	 */
	@Test
	void theStocksWizardFindsTheRelationOfThePartnerValuesBookedInTheAreasTheUnitsReference(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			book("Tochter AG", "Partner Mutter", TestServer.BookingModel.account("1310 Waren IC", DebitCreditType.DEBIT), model.revenue(), 1717L, 360000, model);
			long config = config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			ICProfitEliminationInStocksBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {JANUARY}, model.actual().getObjectID());
			List<String> relations = new ArrayList<>();
			step.getRelationsIterator().forEachRemaining(relation -> relations.add(relation.getName() + " " + relation.getValueEntriesSum(JANUARY, false, false, false)));
			assertEquals(List.of("Mutter -> Tochter 360000"), relations);
		}
	}

	/**
	 * Builds the configuration's detail panel by hand, chooses the relation on the deviating
	 * values tab, ticks its box, types 20 % and saves, then checks that the stocks step eliminates
	 * 20 % of the 360000 booked.
	 */
	@Test
	void aRelationsDeviatingValuesAreChosenSavedAndTakenByTheStocksWizard(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			book("Tochter AG", "Partner Mutter", TestServer.BookingModel.account("1310 Waren IC", DebitCreditType.DEBIT), model.revenue(), 1717L, 360000, model);
			long config = config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			LegalConsolidationConfigTreeDataNode node = circles.readLegalConsolidationList(consolidation.getObjectID(), ConsolidationMainType.IC_PROFIT_ELIMINATION,
					null, false).get(0);

			// the configuration's panel, Bearbeiten, the tab "Abweichende Werte je Leistungsbeziehung" and its relation "Mutter -> Tochter" chosen
			UIController.install(new UIController(new UserViewConfig(), stored -> { }));
			// The detail panel is shown inside a UIController with a current container, which is
			// set up here with test doubles before any panel is built.
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new SummaClientTest.Context(node, panel));
			// The controller offers only the stocks configuration section, so
			// getCurrentDPSections().get(0) further down is that section.
			panel.setDetailPanelController(new AbstractDetailPanelController() {
				@Override
				public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
					return List.of(ICProfitEliminationInStocksConfigDPSection.class);
				}
			});
			// Lambdas can't assign local variables, so the event-thread results are written into
			// this array and into the lists; index 0 and index 1 are reused by the second block
			// for other results.
			boolean[] shown = new boolean[2];
			List<String> titles = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				panel.explorerNodeChanged();
				panel.sectionSelected();
				// the tab beside Standardwerte is named before it is chosen, and after Bearbeiten too
				titles.add(components(panel, JTabbedPane.class).get(0).getTitleAt(1));
				// enterEditMode reports whether edit mode was entered, and the assertion expects
				// true.
				shown[0] = panel.getPanelStateController().enterEditMode();
				titles.add(components(panel, JTabbedPane.class).get(0).getTitleAt(1));
				components(panel, JTabbedPane.class).get(0).setSelectedIndex(1);
				// Row 1 of the first sheet table is chosen, the same index that must hold "Mutter
				// -> Tochter" in the model's relationsList read further down.
				components(panel, SheetTable.class).get(0).getSelectionModel().setSelection(new LNTableSelection(1, 0));
				// true only if a visible label starting with "Keine Details" is found, and it is
				// expected to be false once a relation is chosen.
				shown[1] = components(panel, LNLabel.class).stream().anyMatch(label -> label.isVisible() && label.getText().startsWith("Keine Details"));
			});
			assertEquals(List.of(true, false), List.of(shown[0], shown[1]));
			assertEquals(List.of("Abweichende Werte", "Abweichende Werte"), titles);

			// the relation's details shown above the hidden "Keine Details" (not pushed below the form's middle), its box ticked and
			// a deviating Enthaltener Gewinnanteil of 20 % typed; emptied, the field shows 20 % again; saved, the wizard takes it:
			// 720,00 of the 3.600,00
			DPSectionModel section = panel.getCurrentDPSections().get(0).getDPSectionModel();
			List<String> typed = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				components(panel, LNCheckBox.class).stream().filter(box -> box.getText().equals("Abweichende Werte festlegen")).findFirst().get().doClick();
				// getClass() == excludes subclasses of PercentageNumberField, and only a visible
				// one is taken, so a hidden field or a field of another kind is never typed into.
				PercentageNumberField field = components(panel, PercentageNumberField.class).stream()
						.filter(each -> each.getClass() == PercentageNumberField.class && each.isVisible()).findFirst().get();
				// "20" is committed first and then an empty text, and both times the field must
				// read "20,00 %", so emptying it shows the 20 % again.
				for (String text : List.of("20", "")) {
					field.setText(text);
					try {
						field.commitEdit();
					} catch (ParseException e) {
						throw new IllegalStateException(e);
					}
					// The formatted text holds a non-breaking space before the percent sign, which
					// is turned into a plain space so it compares equal to "20,00 %".
					typed.add(field.getText().replace('\u00a0', ' '));
				}
				// Without a size and a layout of every nested container the components keep zero
				// bounds, and the position check below could not tell top from bottom.
				panel.setSize(1200, 900);
				panel.doLayout();
				components(panel, Container.class).forEach(Container::doLayout);
				Container details = SwingUtilities.getAncestorOfClass(InnerFormPanel.class, field);
				// true when the top of the relation's form lies in the upper half of its parent,
				// that is, the details are not pushed below the form's middle.
				typed.add(String.valueOf(details.getY() < details.getParent().getHeight() / 2));
				List<ConsolidationConfigRelationContainer> relations = section.get("relationsList");
				shown[1] = relations.get(1).getName().equals("Mutter -> Tochter");
				// commitChanges saves the edited configuration and returns whether it succeeded,
				// and the assertion expects true.
				shown[0] = panel.getPanelStateController().commitChanges();
			});
			assertEquals(List.of(true, true), List.of(shown[0], shown[1]));
			assertEquals(List.of("20,00 %", "20,00 %", "true"), typed);
			List<Long> eliminated = new ArrayList<>();
			circles.readICProfitEliminationInStocksBEDataContainer(consolidation.getObjectID(), config, new Period[] {JANUARY}, model.actual().getObjectID())
					.getRelationsIterator().forEachRemaining(relation -> eliminated.add(relation.getValueEntriesSum(JANUARY, false, true, false)));
			assertEquals(List.of(72000L), eliminated);
		}
	}

	/** Zeitraum ändern of the actual level to January – June: the stocks step of January and July keeps January, July leaves; the change is not refused. */
	@Test
	void aStepAfterTheNewEndLeavesWithItsMonth(@TempDir Path data) throws Exception {
		// Saves a stocks step for January and July, then narrows the actual level to January –
		// June; the test passes if neither call throws.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			book("Tochter AG", "Partner Mutter", TestServer.BookingModel.account("1310 Waren IC", DebitCreditType.DEBIT), model.revenue(), 1717L, 360000, model);
			long config = config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			ICProfitEliminationInStocksBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {JANUARY, Month.create(TestServer.YEAR, 7)}, model.actual().getObjectID());
			step.setBasicData(model.actual(), consolidation, step.getName());
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);
			ServletAccess.get(TimeLevelServlet.class).executeWritingSetMonthInterval(new SetTimeLevelIntervalParameter(model.actual().getObjectID(),
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(new MonthRange(JANUARY, Month.create(TestServer.YEAR, 6)))));
		}
	}

	/** A stocks step over January – March is saved (its cancellation month follows March). */
	@Test
	void aStocksStepOverSeveralMonthsIsSaved(@TempDir Path data) throws Exception {
		// Has no assertion: it passes if createBE saves the step over the range January – March
		// without an exception.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			long config = config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			ICProfitEliminationInStocksBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {new MonthRange(JANUARY, Month.create(TestServer.YEAR, 3))}, model.actual().getObjectID());
			step.setBasicData(model.actual(), consolidation, step.getName());
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);
		}
	}

	/** A configuration of the type in the circle of {@link ConsolidationWizardTest}, on the Hauptbuch's root position. */
	static long config(FinancialAreaTreeDataNode consolidation, TestServer.BookingModel model, ConsolidationMainType type) throws Exception {
		// The first consolidation circle is used, and the LIABILITIES_CONSOLIDATION type gets a
		// partner account configuration, while any other type gets a stocks configuration.
		LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
		long circle = circles.readConsolidationCircles().get(0).getObjectID();
		if (type == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
			circles.createPartnerAccountConsolidationConfig(type, Name.valueOf("Paarweise"), circle);
		} else {
			circles.createICProfitEliminationInStocksConfig(type, Name.valueOf("Vorräte"), circle);
		}
		List<LegalConsolidationConfigTreeDataNode> configs = circles.readLegalConsolidationList(consolidation.getObjectID(), type, null, false);
		// The last configuration of the list is taken as the one just created.
		long config = configs.get(configs.size() - 1).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// The panel data is copied into a HashMap so entries can be put into it whatever kind of
		// map the servlet returns, and the whole map is written back with updateByPanelData.
		Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
		TreeDataModel ledger = (TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L));
		// The ledger's tree root is the only financial position, and the base and target valuation
		// levels are both the model's valuation level.
		configPanel.putAll(Map.of("financialPositionList", List.of(new IdentifiableView(ledger.getRoot().getObjectID())), "baseValuationLevel",
				model.valuationLevel(), "targetValuationLevel", model.valuationLevel()));
		panels.updateByPanelData(config, configPanel);
		return config;
	}

	/**
	 * Collects every descendant of the given type, depth first in getComponents order; a match
	 * that is itself a container comes before its own matches, and the list is empty when none is
	 * found, so the callers' get(0) would throw.
	 */
	private static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(components((Container) component, type));
			}
		}
		return found;
	}

	/**
	 * Books one intercompany entry named "IC" in the area with the given name: value on the debit
	 * account and -value on the credit account, with the named partner set on the sub-block chosen
	 * by side.
	 */
	static void book(String area, String partner, AccountTreeDataNode debit, AccountTreeDataNode credit, long side, long value,
			TestServer.BookingModel model) throws Exception {
		FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), area, FinancialAreaTreeDataNode.class);
		DefaultBEContainer entry = TestServer.journalEntry("IC", areaNode, model.actual(), model.valuationLevel(), model.euro(), 1, debit, credit, value, -value);
		LegalEntityPartnerItemTreeDataNode item = find(DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class), partner,
				LegalEntityPartnerItemTreeDataNode.class);
		// Only the first row of the chosen sub-block of the first block gets the partner item, so
		// the other side of the entry is booked without a partner.
		entry.getBlockContainers().get(0).getSubBlock(side).getRows().get(0).setLegalEntityPartnerItem(item);
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("IC"), null);
	}
}
