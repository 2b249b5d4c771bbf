/*
 * Books a Beleg on the expense and revenue positions through BusinessEventPanelServlet, with each
 * of the cancel options, and reads the monthly increments on the expense account back through
 * ValuesServlet. The entry helper builds the booking container with its values in consecutive
 * months. The increments and value helpers turn one account key into per-month amounts. The first
 * test works on level 1201 in TestServer.YEAR. The second synchronises a plan level for the
 * following year and checks its January, before and after the Beleg's option is cleared.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Buchung stornieren of a Beleg, booked through the servlets as the client's booking dialog books it, in an accounting area
 * made behind its licence check: the reversal of its own amounts as the option's name says, and in the first month of a
 * plan level where it falls beyond the actual level, which its next synchronisation takes out once the Beleg is unticked.
 */
class CancelBookingTest {

	/**
	 * Every month in the helpers and assertions is built from this year; the plan in the second
	 * test covers the year after it.
	 */
	private static final int YEAR = TestServer.YEAR;

	/**
	 * With 10000 in March and 5000 in April, reversing after the last booking month puts -15000 in
	 * May. Reversing after each booking month gives April 5000 − 10000 = -5000 and May -5000. With
	 * no option nothing is booked in May, and deleting the Beleg leaves every month at 0.
	 */
	@Test
	void aBelegBooksItsReversalAsItsOptionSays(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			long be = events.createBE(null, entry(model, area, CancelBookingOption.AFTER_LAST_BOOKING_MONTH, 3, 10000, 5000), Name.valueOf("ER-7 Miete"),
					null).getObjectID();
			// The months 3 to 6 are read on level 1201. June is included to show that the reversal
			// goes into May only.
			assertEquals(List.of(10000L, 5000L, -15000L, 0L), increments(model, area, 1201L, 3, 4, 5, 6));

			events.updateBE(be, entry(model, area, CancelBookingOption.AFTER_EACH_BOOKING_MONTH, 3, 10000, 5000), Name.valueOf("ER-7 Miete"), null);
			assertEquals(List.of(10000L, -5000L, -5000L, 0L), increments(model, area, 1201L, 3, 4, 5, 6));

			events.updateBE(be, entry(model, area, null, 3, 10000, 5000), Name.valueOf("ER-7 Miete"), null);
			assertEquals(List.of(10000L, 5000L, 0L), increments(model, area, 1201L, 3, 4, 5));

			events.updateBE(be, entry(model, area, CancelBookingOption.AFTER_EACH_BOOKING_MONTH, 3, 10000, 5000), Name.valueOf("ER-7 Miete"), null);
			// The option is set again before the delete, so the zeros show that deleting the Beleg
			// also removes its reversals.
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(be));
			assertEquals(List.of(0L, 0L, 0L), increments(model, area, 1201L, 3, 4, 5));
		});
	}

	/**
	 * Two Belege with 10000 and 2500 in December are each reversed after the booking month, so the
	 * reversals fall in January of the next year. That January belongs to the plan synchronised
	 * here.
	 */
	@Test
	void aReversalBeyondTheActualLevelIsBookedInThePlansFirstMonth(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			// These are the fields of the create dialog that createConsolidationAccountingArea
			// reads, with January as the first month of the financial year.
			Map<String, Object> dialog = new HashMap<>();
			dialog.put("name", List.of("KBK"));
			dialog.put("DefaultTransactionCurrency", model.euro());
			dialog.put("generalLedger", null);
			dialog.put("firstMonthOfFinancialYear", 1);
			ServletAccess.get(AccountingAreaServlet.class).createConsolidationAccountingArea(1401L, dialog, false);
			// The area is found by the name "KBK" because the create call's result is not used.
			long area = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "KBK", FinancialAreaTreeDataNode.class).getObjectID();
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			long be = events.createBE(null, entry(model, area, CancelBookingOption.AFTER_EACH_BOOKING_MONTH, 12, 10000), Name.valueOf("ER-7 Miete"),
					null).getObjectID();
			events.createBE(null, entry(model, area, CancelBookingOption.AFTER_EACH_BOOKING_MONTH, 12, 2500), Name.valueOf("ER-8 Strom"), null);
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(YEAR + 1, 1), Month.create(YEAR + 1, 12)));
			TimeLevelSyncServlet sync = ServletAccess.get(TimeLevelSyncServlet.class);
			sync.executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(plan, true));
			// December on level 1201 holds both bookings: 10000 + 2500 = 12500.
			assertEquals(List.of(12500L), increments(model, area, 1201L, 12));
			// The plan's January holds both reversals: -(10000 + 2500) = -12500.
			assertEquals(-12500L, value(model, area, plan).getValue(Month.create(YEAR + 1, 1), ValueArray.GET_INC_AND_DEC));

			// unticked, the Beleg's reversal leaves the plan at its next synchronisation
			events.updateBE(be, entry(model, area, null, 12, 10000), Name.valueOf("ER-7 Miete"), null);
			sync.executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(plan, true));
			// Once the first Beleg has no option, only the second one's reversal stays in the
			// plan's January: -2500.
			assertEquals(-2500L, value(model, area, plan).getValue(Month.create(YEAR + 1, 1), ValueArray.GET_INC_AND_DEC));
		});
	}

	/** The Beleg as the booking dialog makes it: 4711 against 8400, the values in the months from the first one on. */
	private static DefaultBEContainer entry(BookingModel model, long area, CancelBookingOption option, int firstMonth, long... values) throws Exception {
		// Builds the container for the area's node. The Beleg's name passed to createBE or
		// updateBE is given separately from the name inside it.
		FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
				FinancialAreaTreeDataNode.class, area);
		DefaultBEContainer container = new DefaultBEContainer(Name.valueOf("ER-7 Miete"), areaNode, model.actual(), model.valuationLevel(), option,
				DefaultBEType.MANUAL, model.euro());
		BlockContainer block = new BlockContainer(Name.NIL, areaNode);
		Row debit = new Row(model.expense());
		Row credit = new Row(model.revenue());
		// Column i books in month firstMonth + i of YEAR, debit +value and credit -value. For
		// example, firstMonth 3 with 10000 and 5000 books March 10000 and April 5000.
		for (int column = 0; column < values.length; column++) {
			block.addBookingMonthContainer(new BookingMonthContainer(Month.create(YEAR, firstMonth + column)));
			debit.putBookingValueContainer(column, new BookingValueContainer(values[column]));
			credit.putBookingValueContainer(column, new BookingValueContainer(-values[column]));
		}
		block.addRowForPositionModelOID(1717L, debit);
		block.addRowForPositionModelOID(1818L, credit);
		container.addBlockContainer(block);
		return container;
	}

	/** What 4711 books in each of the months of the year on the time level. */
	private static List<Long> increments(BookingModel model, long area, long timeLevel, int... months) throws Exception {
		// Reads the values once and picks each requested month's GET_INC_AND_DEC amount from that
		// one ValueArray.
		ValueArray values = value(model, area, timeLevel);
		return java.util.Arrays.stream(months).mapToObj(month -> values.getValue(Month.create(YEAR, month), ValueArray.GET_INC_AND_DEC)).toList();
	}

	private static ValueArray value(BookingModel model, long area, long timeLevel) throws Exception {
		// One key is built from the expense account, the area, the level, the valuation level, the
		// currencies and the other fixed ids; getValue(0) is the result for that single key.
		return ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(model.expense().getObjectID()).setConsolidatableOID(area).setTimeLevelOID(timeLevel)
				.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID())
				.setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L)))).getValue(0);
	}
}
