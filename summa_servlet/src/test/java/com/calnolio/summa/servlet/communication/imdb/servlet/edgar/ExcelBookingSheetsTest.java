/*
 * Submits Excel Beleg sheets through the booking servlet and reads back what the expense account
 * books per month in a fresh accounting area. Each test configures a server, logs in and creates a
 * BookingModel and an area. It then passes sheets built by sheet() to
 * executeExcelPlanningBEsFromSheets, which returns null when every sheet booked or else an error
 * text. increments() reads the monthly values through ValuesServlet. They come back scaled by 100:
 * a booked 999 reads as 99900.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarSubmitBookingsServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * Belege from Excel sheets sent through the booking servlet as a program calls it, in an accounting area made behind its
 * licence check: the sheets book their rows, an unknown account refuses its sheet, and Auto-Storno books the reversal.
 */
class ExcelBookingSheetsTest {

	/**
	 * Shared with TestServer, so the booking date written by sheet() and the months read by
	 * increments() fall in the same year.
	 */
	private static final int YEAR = TestServer.YEAR;

	@Test
	void sheetsBookTheirBelegeAndAnUnknownAccountIsRefused(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			// The area's name must equal the Buchungskreis row that sheet() writes, or the sheets
			// would not find their area.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Werk Nord GmbH"), model.euro().getObjectID(), 1700L);
			EdgarSubmitBookingsServlet servlet = ServletAccess.get(EdgarSubmitBookingsServlet.class);
			// Two sheets go in one call. The first names only the Konto; the second has a Position
			// column holding the Konto, with "HB" in the Konto column.
			assertNull(servlet.executeExcelPlanningBEsFromSheets(List.of(
					sheet(model, "Nur Konto", false, List.of("Konto", "Wert"), List.of("4711 Aufwand", "999"), List.of("8400 Erlöse", "-999")),
					sheet(model, "HB", false, List.of("Konto", "Position", "Wert"), List.of("HB", "4711 Aufwand", "1"), List.of("HB", "8400 Erlöse", "-1")))));
			// 999 from the first sheet plus 1 from the second make 1000, read as 100000. April
			// stays 0.
			assertEquals(List.of(100000L, 0L), increments(model, area, 3, 4));

			// The unknown account 4799 makes the servlet answer with this text.
			assertEquals("Position bzw. Konto '4799' nicht gefunden.", servlet.executeExcelPlanningBEsFromSheets(List.of(
					sheet(model, "K", false, List.of("Konto", "Wert"), List.of("4711 Aufwand", "5"), List.of("4799", "-5")))));
			// The value is still 100000, so the refused sheet booked none of its rows, not even
			// the valid 4711 row of 5.
			assertEquals(List.of(100000L, 0L), increments(model, area, 3, 4));

			// a Kostenstelle before the first Konto and one of that Konto's own, both empty: the rows book on the area
			assertNull(servlet.executeExcelPlanningBEsFromSheets(List.of(sheet(model, "KSt", false, List.of("Kostenstelle", "Konto", "Kostenstelle", "Wert"),
					List.of("", "4711 Aufwand", "", "5"), List.of("", "8400 Erlöse", "", "-5")))));
			// Both Kostenstelle columns are empty, and 5 more on 4711 gives 100000 + 500 = 100500.
			assertEquals(List.of(100500L, 0L), increments(model, area, 3, 4));
		});
	}

	@Test
	void aSheetWithAutoStornoBooksItsReversal(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Werk Nord GmbH"), model.euro().getObjectID(), 1700L);
			assertNull(ServletAccess.get(EdgarSubmitBookingsServlet.class).executeExcelPlanningBEsFromSheets(List.of(
					sheet(model, "Storno", true, List.of("Konto", "Wert"), List.of("4711 Aufwand", "999"), List.of("8400 Erlöse", "-999")))));
			// The sheet books +999 in March, read as 99900. The reversal books the same amount
			// negated in April, and May stays 0.
			assertEquals(List.of(99900L, -99900L, 0L), increments(model, area, 3, 4, 5));
		});
	}

	/** A sheet of one Beleg in March in the area, its column definition and its Buchung rows. */
	@SafeVarargs
	private static ExcelBESheetContainer sheet(BookingModel model, String name, boolean autoStorno, List<String> columns, List<String>... rows) {
		// Rows are written in the order the sheet is read: the optional Auto-Storno marker, the
		// header rows, the Spaltendefinition, and then one Buchung row per entry. The cells of
		// each Buchung row line up with the columns given.
		ExcelBESheetContainer sheet = new ExcelBESheetContainer("Belege.xlsx", name);
		if (autoStorno) {
			// Added only when requested, as a row of its own ahead of the header rows.
			sheet.addRow(List.of("Auto-Storno"));
		}
		sheet.addRow(List.of("Name", "Excel " + name));
		sheet.addRow(List.of("Datenebene", model.actual().getName().toString()));
		sheet.addRow(List.of("Bewertungsebene", model.valuationLevel().getName().toString()));
		sheet.addRow(List.of("Buchungskreis", "Werk Nord GmbH"));
		// A date of 31 March puts every Buchung in month 3, the first month the tests read.
		sheet.addRow(List.of("Buchungsdatum", "31.03." + YEAR));
		sheet.addRow(concat("Spaltendefinition", columns));
		for (List<String> row : rows) {
			sheet.addRow(concat("Buchung", row));
		}
		return sheet;
	}

	/**
	 * Copies into an ArrayList because List.of is immutable, then appends the cells after the
	 * keyword.
	 */
	private static List<String> concat(String keyword, List<String> cells) {
		List<String> row = new java.util.ArrayList<>(List.of(keyword));
		row.addAll(cells);
		return row;
	}

	/** What 4711 books in each of the months of the year in the area. */
	private static List<Long> increments(BookingModel model, long area, int... months) throws Exception {
		// Reads a single key for the expense account in the given area and takes its only value
		// array with getValue(0). The other OIDs are passed as they stand.
		ValueArray values = ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(model.expense().getObjectID()).setConsolidatableOID(area).setTimeLevelOID(1201L)
				.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID())
				.setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L)))).getValue(0);
		// Reads the increment and decrement of each requested month, keeping the order of the
		// months argument.
		return Arrays.stream(months).mapToObj(month -> values.getValue(Month.create(YEAR, month), ValueArray.GET_INC_AND_DEC)).toList();
	}
}
