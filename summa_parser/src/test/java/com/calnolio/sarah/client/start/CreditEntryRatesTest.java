package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.field.MonthField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.sections.journal.credit.NewEndMonthDialogCreator;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.credit.AnnuityCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.time.point.Date;

/**
 * The running rates of a credit, edited in its tab Raten und Zinsen as the client opens the credit in the journal of a
 * planning time level and an accounting area, both made behind their licence checks (a new end month is asked in a
 * dialog, which needs the client's window and was tried there). In a class of its own: the client keeps the journals
 * of its first session.
 */
class CreditEntryRatesTest {

	@Test
	@SuppressWarnings("unchecked")
	void aCreditsRateTakesItsPayingMethodAndAmountAndIsWrittenToTheBackup(@TempDir Path data) throws Exception {
		long credit;
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			// a credit over the year, in a planning time level made behind its licence check, as the credit dialog makes it
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			TimeLevelTreeDataNode planLevel = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
			CreditBEDataContainer container = CreditBEDataContainer.getDefaultContainer(model.euro());
			container.getBookingContainer().setValuationLevel(model.valuationLevel());
			for (CreditBEBookingDataContainer.Key key : CreditBEBookingDataContainer.Key.values()) {
				container.getBookingContainer().put(key, new BookingDataDetailContainer(key.isDeltaAccount() ? model.expense() : model.revenue(), null));
			}
			container.setBasicData(planLevel, area, Name.valueOf("Kredit"));
			container.setTransactionCurrency(model.euro());
			container.setStartDay(Date.valueOf(TestServer.YEAR, 1, 1));
			container.setMonthCount(11);
			container.setRunningRateContainer(RunningRateDataContainer.getDefaultContainer(Month.create(TestServer.YEAR, 12),
					CreditBEDataContainer.ANNUITY_AMORTIZATION, 2));
			credit = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, Name.valueOf("Kredit"), null).getObjectID();

			DetailPanel panel = JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(planLevel, area), "Kredit");
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// Raten und Zinsen: the rate is paid every third month, 2,700.00 each
				LNTabbedPane tabs = JournalEntryPanelsTest.components(panel, LNTabbedPane.class).get(0);
				tabs.setCurrentTab(tabs.getTabAt(1));
				ListEditorModel rates = JournalEntryPanelsTest.editors((Container) tabs.getCurrentTab()).get(0).getListEditorModel();
				assertTrue(rates.getCellFormat(0, 1).getCellEditor() instanceof TreeSelectionField);
				rates.setValue(0, 1, RateElementContainer.METHOD_EVERY_3_MONTH);
				rates.setValue(0, 2, new FormattedNumber(270000L, 2, true));
			});
			assertTrue(panel.getPanelStateController().commitChanges());
			RateElementContainer rate = ((List<RateElementContainer>) ServletAccess.get(PanelDataServlet.class).readPanelData(credit)
					.get(RunningRateDataContainer.RR_RATE_ELEMENTS)).get(0);
			assertEquals(RateElementContainer.METHOD_EVERY_3_MONTH, rate.getRatePayingMethod());
		}
		// the backup written at the stop holds the rate (a restart is refused by the accounting areas' licence check)
		try (ZipFile backup = new ZipFile(data.resolve("model.zip").toFile())) {
			String rates = backup.stream().filter(file -> file.getName().startsWith("Journal_")).map(file -> {
				try {
					return new String(backup.getInputStream(file).readAllBytes(), StandardCharsets.UTF_8);
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}).reduce("", String::concat);
			assertTrue(rates.matches("(?s).*<RateElement (?=[^>]*ratePayingMethod=\"4\")(?=[^>]*annuity=\"270000\").*"), rates);
		}
	}

	@Test
	void everyMonthOfACreditPaysTheRateEntered(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			AccountTreeDataNode bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
			// 1,000.00 a month up to March, 2,500.00 then; 12 % interest up to March, 6 % then
			RunningRateDataContainer rates = rates(2500, 12);
			rates.getRateElements().add(0, new AnnuityCreditRateElementContainer(Month.create(TestServer.YEAR, 3), RateElementContainer.METHOD_EVERY_MONTH,
					new FormattedNumber(100000L, 2, true), true));
			rates.getInterestElements().clear();
			rates.addInterestElement(new InterestElementContainer(Month.create(TestServer.YEAR, 3), new PercentageNumber(0.12, 5, true)));
			rates.addInterestElement(new InterestElementContainer(Month.create(TestServer.YEAR, 12), new PercentageNumber(0.06, 5, true)));
			TimeLevelTreeDataNode plan = plan();
			credit(model, area, plan, bank, model.expense(), rates);
			// the bank pays repayment and interest together, the rate of each month
			assertEquals(List.of(-100000L, -100000L, -100000L, -250000L), movements(model, area, plan, bank).subList(0, 4));
		}
	}

	/** A credit of 12 months from January (its month count stored as 11) pays its rate in December too. */
	@Test
	void aCreditPaysItsRateUpToTheMonthOfItsLastRate(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			AccountTreeDataNode bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
			TimeLevelTreeDataNode plan = plan();
			credit(model, area, plan, bank, model.expense(), rates(800, 12));
			assertEquals(Collections.nCopies(12, -80000L), movements(model, area, plan, bank));
		}
	}

	@Test
	void theStartMonthTypedIsTakenByOK() throws Exception {
		// the dialog of Hinzufügen, built as it is shown (its window needs the client's screen): 07 typed and OK pressed at once
		Constructor<NewEndMonthDialogCreator> creator = NewEndMonthDialogCreator.class.getDeclaredConstructor(UIContext.class, List.class,
				Month.class, Month.class, Month.class, Data.class);
		creator.setAccessible(true);
		NewEndMonthDialogCreator dialog = creator.newInstance(null, List.of(Month.create(TestServer.YEAR, 12)), Month.create(TestServer.YEAR, 1),
				Month.create(TestServer.YEAR, 12), null, UIText.DE("Neue Zeile anlegen"));
		Field field = NewEndMonthDialogCreator.class.getDeclaredField("monthField");
		field.setAccessible(true);
		((MonthField) field.get(dialog)).setText("07." + TestServer.YEAR);
		boolean[] committed = new boolean[1];
		Method commit = NewEndMonthDialogCreator.class.getDeclaredMethod("validateAndCommit", Runnable.class);
		commit.setAccessible(true);
		commit.invoke(dialog, (Runnable) () -> committed[0] = true);
		assertTrue(committed[0]);
		Method endMonth = NewEndMonthDialogCreator.class.getDeclaredMethod("getEndMonth");
		endMonth.setAccessible(true);
		assertEquals(Month.create(TestServer.YEAR, 6), endMonth.invoke(dialog));
	}

	/** One annuity row paying the amount every month up to the month, with an interest row of 0 % up to it. */
	static RunningRateDataContainer rates(long annuity, int month) {
		RunningRateDataContainer rates = RunningRateDataContainer.getDefaultContainer(Month.create(TestServer.YEAR, month),
				CreditBEDataContainer.ANNUITY_AMORTIZATION, 2);
		((AnnuityCreditRateElementContainer) rates.getRateElements().get(0)).setAnnuity(new FormattedNumber(annuity * 100, 2, true));
		return rates;
	}

	/** A planning time level over the year, made behind its licence check. */
	static TimeLevelTreeDataNode plan() throws Exception {
		long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
		return find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
	}

	/**
	 * A credit "Kredit" of 10,000.00 taken up on January 1st for the year, as the credit dialog makes it: repayments and interest paid
	 * from the bank account, the interest expense on the interest account.
	 */
	static long credit(TestServer.BookingModel model, FinancialAreaTreeDataNode area, TimeLevelTreeDataNode plan, AccountTreeDataNode bank,
			AccountTreeDataNode interest, RunningRateDataContainer rates) throws Exception {
		return ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container(model, area, plan, bank, interest, rates), Name.valueOf("Kredit"),
				null).getObjectID();
	}

	/** The credit's container, as the credit dialog makes it. */
	static CreditBEDataContainer container(TestServer.BookingModel model, FinancialAreaTreeDataNode area, TimeLevelTreeDataNode plan,
			AccountTreeDataNode bank, AccountTreeDataNode interest, RunningRateDataContainer rates) {
		CreditBEDataContainer container = CreditBEDataContainer.getDefaultContainer(model.euro());
		container.getBookingContainer().setValuationLevel(model.valuationLevel());
		for (CreditBEBookingDataContainer.Key key : CreditBEBookingDataContainer.Key.values()) {
			AccountTreeDataNode account = key == CreditBEBookingDataContainer.Key.REPAYMENT_BANK || key == CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK
					? bank : key == CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV ? interest : key.isDeltaAccount() ? model.expense() : model.revenue();
			container.getBookingContainer().put(key, new BookingDataDetailContainer(account, null));
		}
		container.setBasicData(plan, area, Name.valueOf("Kredit"));
		container.setTransactionCurrency(model.euro());
		container.setStartDay(Date.valueOf(TestServer.YEAR, 1, 1));
		container.setMonthCount(11);
		container.setCreditAmount(new FormattedNumber(1000000L, 2, true));
		container.setRunningRateContainer(rates);
		return container;
	}

	/** What the account books in the area and plan in each month of the year. */
	static List<Long> movements(TestServer.BookingModel model, FinancialAreaTreeDataNode area, TimeLevelTreeDataNode plan,
			AccountTreeDataNode account) throws Exception {
		ValueArray values = ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(account.getObjectID()).setConsolidatableOID(area.getObjectID()).setTimeLevelOID(plan.getObjectID())
				.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
				.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
				.setTransactionTypeOIDs(-9999L)))).getValue(0);
		List<Long> movements = new ArrayList<>();
		for (int month = 1; month <= 12; month++) {
			movements.add(values.getValue(Month.create(TestServer.YEAR, month), ValueArray.GET_END)
					- (month == 1 ? 0 : values.getValue(Month.create(TestServer.YEAR, month - 1), ValueArray.GET_END)));
		}
		return movements;
	}
}
