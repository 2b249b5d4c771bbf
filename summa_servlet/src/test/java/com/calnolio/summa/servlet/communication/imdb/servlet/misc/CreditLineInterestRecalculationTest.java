/*
 * Builds one booking scenario per test: an accounting area, a full-year planning time level,
 * January and February deposits on 1800, and two credit line interest events, the second bearing
 * interest on the bank account the first books into. Both tests change the February deposit and
 * then poll, because the server recalculates dependent events, or marks them as outdated,
 * asynchronously. Saldos are read through the values servlet and negated so that credit interest
 * reads as a positive amount.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestCalcBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Kontokorrentverzinsungen (value dependent events) in a planning time level and an accounting area, both made behind
 * their licence checks, recalculated after a change of the values they bear interest on, through the servlets the client
 * calls; the open client's state of expired events follows them.
 */
class CreditLineInterestRecalculationTest {

	/**
	 * Every month the setup books or reads lies in this year.
	 */
	private static final int YEAR = TestServer.YEAR;

	@Test
	void automaticRecalculationBooksTheDependentEventsAndThoseDependingOnThem(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			Setup setup = new Setup();
			// The first test relies on automatic recalculation being active from the start.
			assertTrue(ServletAccess.get(StateServlet.class).readIsAutomaticListenerRecalculation());
			// Captured before the change, so the polling loop can tell when the dependent event
			// has moved.
			long before = setup.yearsInterest(setup.income2);
			setup.changeFebruarysDeposit(900000);
			// 6 % on 21,000.00 from March; the second one follows the first one's bookings on the bank
			for (int i = 0; i < 200 && (setup.interest(setup.income1, 3) != 10500 || setup.yearsInterest(setup.income2) == before); i++) {
				Thread.sleep(100);
			}
			// 12,000.00 plus 9,000.00 gives 2,100,000 cents; 2,100,000 × 0.06 / 12 = 10,500 cents
			// of interest for March.
			assertEquals(10500, setup.interest(setup.income1, 3));
			long automatic = setup.yearsInterest(setup.income2);
			assertNotEquals(before, automatic);
			ServletAccess.get(StateServlet.class).updateRevalidateAll();
			// A full revalidation afterwards leaves the value unchanged, so the automatic run had
			// already reached the final result.
			assertEquals(automatic, setup.yearsInterest(setup.income2));
		});
	}

	@Test
	void theOpenClientsStateOfExpiredEventsFollowsTheServer(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			Setup setup = new Setup();
			// Switches automatic recalculation off, so the change below only marks the events as
			// outdated instead of rebooking them.
			assertTrue(ServletAccess.get(StateServlet.class).updateAutomaticRecalculationToDeactivated());
			assertEquals(false, expiredEventsListed());
			setup.changeFebruarysDeposit(900000);
			// Polls for up to 10 s until the client's state model lists an outdated event.
			for (int i = 0; i < 100 && !expiredEventsListed(); i++) {
				Thread.sleep(100);
			}
			assertTrue(expiredEventsListed());
			ServletAccess.get(StateServlet.class).updateRevalidateAll();
			// Revalidating everything recalculates the events, and the state list empties again.
			assertEquals(false, expiredEventsListed());
		});
	}

	/** Whether the client's state "Abhängige Geschäftsvorfälle mit veralteter Berechnungsgrundlage" lists events, once the server's answer is taken. */
	@SuppressWarnings("unchecked")
	private static boolean expiredEventsListed() throws Exception {
		// The result is discarded; the call only makes a server round trip before the client model
		// is inspected.
		ServletAccess.get(StateServlet.class).readIsAutomaticListenerRecalculation();
		// A one-element array lets the lambda run on the event thread hand its result back.
		boolean[] listed = new boolean[1];
		// The state model is read on the Swing event thread, after the updates already queued
		// there have been applied.
		SwingUtilities.invokeAndWait(() -> listed[0] = ((MapDataModel<StateType, StateFolderTreeDataNode>) DataModelAccess.get(StateDataModelGenerator.class))
				.get(StateType.JournalRecalculationNecessary).getChildCount() > 0);
		return listed[0];
	}

	/**
	 * Deposits of 12,000.00 in January and 6,000.00 in February on 1800; "KK" bears 6 % on 1800, booked on the bank 1200
	 * and 2650, "KK Gegenkonto" 6 % on the bank, booked on 1210 and 2651.
	 */
	private static final class Setup {
		final TestServer.BookingModel model = TestServer.BookingModel.create();
		/**
		 * Field initializers run in order before the constructor body, so the model, area, plan
		 * and accounts exist when the constructor books.
		 */
		final FinancialAreaTreeDataNode area = area(model);
		final TimeLevelTreeDataNode plan = plan();
		final AccountTreeDataNode deposits = TestServer.BookingModel.account("1800 Kontokorrent", DebitCreditType.DEBIT);
		final AccountTreeDataNode bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
		final AccountTreeDataNode income1 = TestServer.BookingModel.account("2650 Zinserträge", DebitCreditType.CREDIT);
		final AccountTreeDataNode income2 = TestServer.BookingModel.account("2651 Zinserträge Bank", DebitCreditType.CREDIT);
		/**
		 * The February event's OID is kept so `changeFebruarysDeposit` updates that same event
		 * instead of adding another.
		 */
		final long february;

		Setup() throws Exception {
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			// Amounts are in cents: 1,200,000 is 12,000.00.
			events.createBE(null, deposit("Einlage Jan", 1, 1200000), Name.valueOf("Einlage Jan"), null);
			february = events.createBE(null, deposit("Einlage Feb", 2, 600000), Name.valueOf("Einlage Feb"), null).getObjectID();
			// "KK" is created first and books interest onto the bank; "KK Gegenkonto" then bears
			// interest on that bank account, so it depends on the first event's bookings.
			kontokorrent("KK", deposits, bank, income1);
			kontokorrent("KK Gegenkonto", bank, TestServer.BookingModel.account("1210 Bank 2", DebitCreditType.DEBIT), income2);
		}

		void changeFebruarysDeposit(long value) throws Exception {
			// The update resends the whole entry, with February's month and name and only the
			// value changed.
			ServletAccess.get(BusinessEventPanelServlet.class).updateBE(february, deposit("Einlage Feb", 2, value), Name.valueOf("Einlage Feb"), null);
		}

		private DefaultBEContainer deposit(String name, int month, long value) {
			// Debits the deposit account and credits revenue by the same amount, so the entry
			// balances.
			return TestServer.journalEntry(name, area, plan, model.valuationLevel(), model.euro(), month, deposits, model.revenue(), value, -value);
		}

		/** A Kontokorrent as its dialog and panel make it: 6 % a year on the base account's saldo, booked monthly. */
		private void kontokorrent(String name, AccountTreeDataNode base, AccountTreeDataNode bankAccount, AccountTreeDataNode income) throws Exception {
			// Interest runs over the whole year in euro.
			CreditLineInterestCalcBEDataContainer container = CreditLineInterestCalcBEDataContainer.createNewContainer(
					new MonthRange(Month.create(YEAR, 1), Month.create(YEAR, 12)), model.euro());
			container.setBasicData(plan, area, Name.valueOf(name));
			container.setTargetValuationLevel(model.valuationLevel());
			container.setBaseValuationLevel(model.valuationLevel());
			container.setProfitCenter(area);
			container.addCalculationBaseValueHolder(base);
			container.getInterestRateConfigurationContainer().putInterestRateConfiguration(Month.create(YEAR, 12), Long.MAX_VALUE, 0.06);
			// The positive and negative rate cases book to the same bank and income accounts, so
			// the interest lands there whatever the sign of the base saldo.
			container.setInterestRatePositiveBank(new BookingDataDetailContainer(bankAccount, null));
			container.setInterestRatePositiveGuV(new BookingDataDetailContainer(income, null));
			container.setInterestRateNegativeBank(new BookingDataDetailContainer(bankAccount, null));
			container.setInterestRateNegativeGuV(new BookingDataDetailContainer(income, null));
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, Name.valueOf(name), null);
		}

		/** The interest the account books in the month. */
		long interest(AccountTreeDataNode account, int month) throws Exception {
			// A month's interest is the difference of two month-end saldos; for January there is
			// no earlier month, so 0 is subtracted. Month 3, for example, gives saldo(3) −
			// saldo(2).
			return saldo(account, month) - (month == 1 ? 0 : saldo(account, month - 1));
		}

		long yearsInterest(AccountTreeDataNode account) throws Exception {
			// The December end value is the interest accumulated over the whole plan year.
			return saldo(account, 12);
		}

		private long saldo(AccountTreeDataNode account, int month) throws Exception {
			// The value is negated so credit saldos on income accounts come out positive, as the
			// expected 10500 shows.
			return -ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
					.setValueHolderOID(account.getObjectID()).setConsolidatableOID(area.getObjectID()).setTimeLevelOID(plan.getObjectID())
					.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)))).getValue(0).getValue(Month.create(YEAR, month), ValueArray.GET_END);
		}
	}

	private static FinancialAreaTreeDataNode area(TestServer.BookingModel model) throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
		// Returns the client's node for the new area, found in the tree by name and OID.
		return find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class, area);
	}

	private static TimeLevelTreeDataNode plan() throws Exception {
		// A planning time level covering January to December of the test year.
		long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(YEAR, 1), Month.create(YEAR, 12)));
		return find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
	}
}
