/*
 * Builds balance lead-over business events on a planning time level through TestServer set-up
 * calls and servlets, then checks them in the event's detail panel and in booked account values.
 * The first test books an invoice on the actual level, creates and synchronises a plan level, lets
 * BalanceLeadOverPanelServlet complete a rule-based container before saving it, opens its panel
 * with a controller that picks sections by the event's class, and reads the Werte sheet column by
 * column. The second saves a manual correction and moves the plan's first month away and back; the
 * third fits a delta rule to a month range without a session. The helpers read one month-end
 * value, format a month as the sheet shows it, and find the first component of a type.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.GetValuesResult;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BalanceLeadOverPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.RuleCorrectionDataContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A balance lead-over by rule on a planning time level (made behind its licence check), made and shown as the journal
 * shows it: its Werte tab shows the payments of the rule in their months and what is left of the start value.
 */
class BalanceLeadOverRuleValuesTest {

	/**
	 * Expected numbers: the invoice puts 120000 on the receivables and the rule takes 50% of it
	 * twice, 60000 each, so Rest runs 120000, 60000, 60000, 0 from March to June, and the booked
	 * month-end values must match.
	 */
	@Test
	void theValuesTabShowsTheRulesPaymentsAndTheRest(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The booking model supplies the euro currency, the actual and valuation levels and
			// the revenue account used below.
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			TestServer.createPartner("tester", (NameData) UIName.DE("Kunde Meier"), area);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "", FinancialAreaTreeDataNode.class, area);
			LegalEntityPartnerItemTreeDataNode partner = find(DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class), "Kunde Meier",
					LegalEntityPartnerItemTreeDataNode.class);
			AccountTreeDataNode receivables = TestServer.BookingModel.account("1400 Forderungen", DebitCreditType.DEBIT);

			// an invoice of 1.200,00 to Kunde Meier booked in January of the actual level; the plan level from March (its
			// opening month February), synchronised with the actual level as its creation does after the licence check
			DefaultBEContainer invoice = TestServer.journalEntry("Rechnung", areaNode, model.actual(), model.valuationLevel(), model.euro(), 1,
					receivables, model.revenue(), 120000, -120000);
			// The first row of sub-block 1717 gets the partner, so the receivable is booked for
			// Kunde Meier.
			invoice.getBlockContainers().get(0).getSubBlock(1717L).getRows().get(0).setLegalEntityPartnerItem(partner);
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, invoice, Name.valueOf("Rechnung"), null);
			// The plan level covers March to December of the test year.
			long planOID = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 3), Month.create(TestServer.YEAR, 12)));
			ServletAccess.get(TimeLevelSyncServlet.class).executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(planOID, true));
			TimeLevelTreeDataNode plan = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, planOID);

			// Neu › Überleitung des Hauptbuchs on the receivables, by rule: half paid two months after the start, half four
			BalanceLeadOverBEDataContainer lead = new BalanceLeadOverBEDataContainer();
			lead.setBasicData(plan, areaNode, Name.valueOf("Zahlungen"));
			lead.setTargetValuationLevel(model.valuationLevel());
			lead.setBaseValuationLevel(model.valuationLevel());
			lead.setTransactionCurrency(model.euro());
			lead.setProfitCenter(areaNode);
			lead.getReceivableAndLiabilitiesDataContainer().setAccountOrPosition(receivables);
			// Both the rule and the manual correction are switched on; the manual one gets a cash
			// account but no values, which is why every Manuell column shows 0.
			lead.setEnableRule(true);
			RuleCorrectionDataContainer rule = new RuleCorrectionDataContainer();
			AccountTreeDataNode bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
			rule.setCashAccount(bank);
			lead.setEnableManual(true);
			lead.getManualCorrectionDataContainer().setCashAccount(bank);
			PaymentRuleContainer payments = new PaymentRuleContainer(new ArrayList<>());
			// Two payment items of 50 each: counted from the opening month February, relative
			// months 2 and 4 fall on April and June, where the sheet expects -60000, half of
			// 120000.
			payments.addPaymentItem(new RelativeMonth(2), 50);
			payments.addPaymentItem(new RelativeMonth(4), 50);
			rule.setPaymentRuleContainer(payments);
			lead.setRuleCorrectionDataContainer(rule);
			// The container the servlet answers with replaces lead, so createBE saves the
			// server-completed version, not the one built here.
			lead = ServletAccess.get(BalanceLeadOverPanelServlet.class).readUpdatedBalanceLeadOverBEDataContainer(lead, false);
			IdentifiableView event = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, lead, Name.valueOf("Zahlungen"), null);

			// its panel as the journal opens it
			UIController ui = new UIController(new UserViewConfig(), stored -> { });
			UIController.install(ui);
			ui.setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			// A tree node made from the saved event's ID, name, delegate class and URI path, which
			// is what the panel opens.
			TreeDataNode node = new TreeDataNode(event.getObjectID(), event.getNameData(), event.getDelegateClass(), event.getUriPath());
			DetailPanel panel = new DetailPanel();
			SummaClientTest.Context context = new SummaClientTest.Context(node, panel);
			// the journal's time level and area, as the Belege section chose them
			ClarkAppFrameViewConfig journal = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
			journal.setJournalTimeLevel(plan);
			journal.setJournalConsolidatablePath(new TreeDataNode[] {areaNode});
			panel.setDetailPanelContext(context);
			// The controller returns the same section list for any object, chosen by the event's
			// delegate class.
			panel.setDetailPanelController(new AbstractDetailPanelController() {
				@Override
				public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
					return BookingUtil.getDPSectionClassesForBE(node.getDelegateClass());
				}
			});
			SwingUtilities.invokeAndWait(() -> {
				panel.explorerNodeChanged();
				panel.sectionSelected();
				// Index 1 chooses the second tab, whose sheet is read below.
				component(panel, JTabbedPane.class).setSelectedIndex(1);
			});
			// leaving the entry clears the sheet's selection, which leaves the Manuell column unchosen
			SheetTable table = component(panel, SheetTable.class);
			// Two separate event-thread tasks: the selection is fully set before the clear runs,
			// as when the entry is entered and then left.
			SwingUtilities.invokeAndWait(() -> table.getSelectionModel().setSelection(new LNTableSelection(0, 1)));
			SwingUtilities.invokeAndWait(() -> table.getSelectionModel().clearSelection());
			Sheet sheet = table.getSheet();
			List<String> shown = new ArrayList<>();
			// 13 columns: one Startwert column, then Manuell, Regel and Rest for each of March to
			// June (1 + 4 × 3). Each entry joins both label rows and row 0's value; a null label
			// cell turns into "null" in the string.
			for (int column = 0; column < sheet.getColumnCount(); column++) {
				shown.add(sheet.getColumnLabels(0).getLabelCell(column).getValue() + " " + sheet.getColumnLabels(1).getLabelCell(column).getValue()
						+ " " + ((FormattedNumber) sheet.getCell(0, column).getValue()).longValue());
			}
			// the plan's first month holds its start values; payments are made from its second month on
			// (the month stands over the first column of its two)
			assertEquals(List.of("null Startwert 120000", month(3) + " Manuell 0", "null Regel 0", "null Rest 120000", month(4) + " Manuell 0",
					"null Regel -60000", "null Rest 60000", month(5) + " Manuell 0", "null Regel 0", "null Rest 60000", month(6) + " Manuell 0",
					"null Regel -60000", "null Rest 0"), shown);

			// what the lead-over booked: the plan level's receivables stand at the sheet's rest at the end of each month
			GetValuesResult booked = ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
					.setValueHolderOID(receivables.getObjectID()).setConsolidatableOID(area).setTimeLevelOID(planOID)
					.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID())
					.setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L))));
			// The key fixes account, area, plan level and valuation level; the remaining IDs are
			// passed as given and match those in endOfApril.
			List<Long> rest = new ArrayList<>();
			// March to June inclusive: four month-end values, one per Rest column of the sheet.
			for (int month = 3; month <= 6; month++) {
				rest.add(booked.getValue(0).getValue(Month.create(TestServer.YEAR, month), ValueArray.GET_END));
			}
			assertEquals(List.of(120000L, 60000L, 60000L, 0L), rest);
		}
	}

	/** A manual correction (Manuell, on the bank) takes its value off the account, as the sheet's rest does, and leaves with its month. */
	@Test
	void theManualCorrectionIsTakenOffTheAccount(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			TestServer.createPartner("tester", (NameData) UIName.DE("Kunde Meier"), area);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "", FinancialAreaTreeDataNode.class, area);
			LegalEntityPartnerItemTreeDataNode partner = find(DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class), "Kunde Meier",
					LegalEntityPartnerItemTreeDataNode.class);
			AccountTreeDataNode receivables = TestServer.BookingModel.account("1400 Forderungen", DebitCreditType.DEBIT);
			AccountTreeDataNode bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
			long planOID = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 3), Month.create(TestServer.YEAR, 12)));
			TimeLevelTreeDataNode plan = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, planOID);

			BalanceLeadOverBEDataContainer lead = new BalanceLeadOverBEDataContainer();
			lead.setBasicData(plan, areaNode, Name.valueOf("Manuell"));
			lead.setTargetValuationLevel(model.valuationLevel());
			lead.setBaseValuationLevel(model.valuationLevel());
			lead.setTransactionCurrency(model.euro());
			lead.setProfitCenter(areaNode);
			lead.getReceivableAndLiabilitiesDataContainer().setAccountOrPosition(receivables);
			// Only the manual correction is on; its 25000 for Kunde Meier in April is the sole
			// booking, as no invoice is made in this test.
			lead.setEnableManual(true);
			lead.getManualCorrectionDataContainer().setCashAccount(bank);
			lead.getManualCorrectionDataContainer().getValueDataContainer().setValue(partner, Month.create(TestServer.YEAR, 4), 25000);
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, lead, Name.valueOf("Manuell"), null);

			// With nothing else on the accounts, April's end shows the correction alone: -25000 on
			// the receivables and +25000 on the bank.
			assertEquals(List.of(-25000L, 25000L), List.of(endOfApril(receivables, area, planOID, model), endOfApril(bank, area, planOID, model)));

			// Zeitraum ändern of the plan to May and back: the correction of April left the range with its month
			for (int first : new int[] {5, 3}) {
				ServletAccess.get(TimeLevelServlet.class).executeWritingSetMonthInterval(new SetTimeLevelIntervalParameter(planOID,
						LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(new MonthRange(Month.create(TestServer.YEAR, first), Month.create(TestServer.YEAR, 12)))));
			}
			assertEquals(0L, endOfApril(bank, area, planOID, model));
		}
	}

	/** Fitted to its time level's months (as a copy or a change of the months does), a delta rule keeps the sales tax of those months. */
	@Test
	void aFittedDeltaRuleKeepsTheSalesTaxOfItsMonths() {
		// A plain container test with no session: two sales tax values, January 500 and April
		// 1900.
		BookingRuleRowContainer rule = new BookingRuleRowContainer();
		rule.addSalesTaxValue(Month.create(TestServer.YEAR, 1), 500L);
		rule.addSalesTaxValue(Month.create(TestServer.YEAR, 4), 1900L);
		BalanceLeadOverBEDataContainer lead = new BalanceLeadOverBEDataContainer();
		lead.setEnableDelta(true);
		lead.getDeltaCorrectionDataContainer().addBookingRule(rule);
		// Fitting to March to December drops January, which lies before the range, and keeps
		// April, leaving {April=1900}.
		lead.fitToMonthRange(new MonthRange(Month.create(TestServer.YEAR, 3), Month.create(TestServer.YEAR, 12)));
		assertEquals(Map.of(Month.create(TestServer.YEAR, 4), 1900L), rule.getSalesTaxValueMap());
	}

	/**
	 * Same key as the first test's value read, for any account; returns the April month-end of the
	 * result's first value, unboxed to long.
	 */
	private static long endOfApril(AccountTreeDataNode account, long area, long planOID, TestServer.BookingModel model) throws Exception {
		return ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(account.getObjectID()).setConsolidatableOID(area).setTimeLevelOID(planOID)
				.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID())
				.setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L)))).getValue(0)
				.getValue(Month.create(TestServer.YEAR, 4), ValueArray.GET_END);
	}

	/**
	 * Month's string form, the same text the sheet's label cell value gives when joined into a
	 * string, so the expected list can be built from it.
	 */
	private static String month(int month) {
		return String.valueOf(Month.create(TestServer.YEAR, month));
	}

	/**
	 * Depth-first, pre-order over the descendants of container only: each child is taken if it is
	 * of the type, otherwise searched before its next sibling; null if none is found.
	 */
	private static <T> T component(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			T found = type.isInstance(component) ? type.cast(component) : component instanceof Container ? component((Container) component, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
