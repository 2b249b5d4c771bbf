/*
 * JUnit tests that start a server on a temporary data folder, log in, and call the currency,
 * panel, tree-edit, group and session servlets the way the client's dialogs do. They create
 * transaction currencies and rate tables, tie rate tables to accounting and consolidation areas,
 * and check which deletions are refused and why. The data-model cache is cleared before each read
 * that must see objects created since the last read. Some tests stop and restart the server, or
 * open a second session on the same folder, to check that the written data reads back.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_currency2.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.currency.CurrencyApi;
import com.calnolio.fi_api.currency.TransactionCurrency;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ChangeEventServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * Transaction currencies and a rate table with a rate, made through the servlets as the client's
 * dialogs call them, and kept across a restart.
 */
class CurrencyDialogsServerTest {

	/** The root folders of the transaction currencies, display currencies and rate tables. */
	private static final long TRANSACTION_CURRENCIES = 1351L;
	/**
	 * These ids serve both as the parent passed to creation calls and as the folder whose children
	 * child searches.
	 */
	private static final long DISPLAY_CURRENCIES = 1350L;
	private static final long RATE_TABLES = 1324L;

	@Test
	void createsCurrenciesAndARateTableWithARate(@TempDir Path data) throws Exception {
		// The returned base is reused to log in again after the restart.
		String base = TestServer.configure(data, "tester", "secret");
		// Declared outside both runs so the second run can compare against the id and month found
		// in the first.
		long rateTable;
		Month march;
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// the client passes its replace flag last: a name in use is asked about, and taken once confirmed
				Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
				// Each transaction currency also gets a display currency of the same name, which
				// later lookups in DISPLAY_CURRENCIES depend on.
				currencies.createTransactionCurrencies(TRANSACTION_CURRENCIES, new String[] {"EUR", "USD"}, 2, false);
				// Lower-case "eur" is refused while "EUR" exists, so the in-use check ignores
				// case.
				ServerAccessException inUse = assertThrows(ServerAccessException.class,
						() -> currencies.createTransactionCurrencies(TRANSACTION_CURRENCIES, new String[] {"eur"}, 2, false));
				assertEquals("NameAlreadyInUse", inUse.getErrorCode());
				// With the flag set, the call succeeds and adds a second currency named "eur"; the
				// restart check counts it.
				currencies.createTransactionCurrencies(TRANSACTION_CURRENCIES, new String[] {"eur"}, 2, true);

				CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
				// child matches names exactly, so this finds "EUR", not "eur".
				TransactionCurrencyTreeDataNode eur = (TransactionCurrencyTreeDataNode) child(model, TRANSACTION_CURRENCIES, "EUR");
				DisplayCurrencyTreeDataNode usd = (DisplayCurrencyTreeDataNode) child(model, DISPLAY_CURRENCIES, "USD");
				// The rate table runs from the transaction currency to the display currency and is
				// named "EUR -> USD" in the rate-table folder.
				currencies.createCurrencyConversion(List.of(eur), List.of(usd), RATE_TABLES);
				// read anew, as a client started now sees the currencies
				DataModelAccess.clear();
				// The id is kept for the panel calls below and for the comparison after the
				// restart.
				rateTable = child(DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), RATE_TABLES, "EUR -> USD")
						.getObjectID();

				// a rate entered in the rate table's detail panel for the actual time level (which a new
				// model's audit trail permits) is written and read back
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				// The panel map carries the rate table's fields by key, such as the source
				// currency's object id and the "RatesList" map of rates.
				Map<String, Object> panel = panels.readPanelData(rateTable);
				assertEquals(eur.getObjectID(), panel.get("sourceCurrency"));
				TimeLevelTreeDataNode actual = DataModelAccess.<ActualTimeLevelDataModel>get(ActualTimeLevelDataModelGenerator.class).getActualTimeLevel();
				// Derived from the first month of the actual time level, so the rate falls inside
				// that level's range.
				march = actual.getTimeLevelMonthRange().getFirstMonth().createMonth(2);
				CurrencyRateContainer rates = new CurrencyRateContainer(actual);
				rates.setEndRate(march, 1.1);
				@SuppressWarnings("unchecked")
				Map<Object, CurrencyRateContainer> rateMap = (Map<Object, CurrencyRateContainer>) panel.get("RatesList");
				// The rates are keyed by the stripped time level; the panel's own map is changed
				// in place and then sent back whole.
				rateMap.put(actual.strip(), rates);
				panels.updateByPanelDataIncludingIdentifiableName(rateTable, panel, false);
				// Reading the panel again confirms that the end rate for that month was stored.
				assertEquals(1.1, endRate(panels, rateTable, march));
				// its Änderungshistorie lists its creation and naming (recorded without a context of another object, none shown) and the rate
				SimpleTableReport history = ServletAccess.get(ChangeEventServlet.class).readChangeEventReport(rateTable, true);
				// Column keys are gathered by index so the row values below are found by key, not
				// by a fixed column position.
				List<String> keys = IntStream.range(0, history.getColumnHeaders().size()).mapToObj(history::getColumnKey).toList();
				// Three entries: the creation and two changes, the naming and the rate.
				assertEquals(List.of("Angelegt", "Geändert", "Geändert"), history.getRows().stream().map(row -> String.valueOf(row.getValue(keys.indexOf("actionColumnKey")))).toList());
				assertNull(history.getRows().get(0).getValue(keys.indexOf("contextNameColumnKey")));
			} finally {
				// The connection is closed before the server stops, in both runs.
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		// Same settings and data folder, so everything written in the first run must load again.
		server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// currencies and rate table are kept in the data folder
				DataModelAccess.clear();
				CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
				// The matches are "EUR", "eur" and "USD", so 3 means the confirmed duplicate
				// survived the restart.
				assertEquals(3, model.getCurrencyElement(TRANSACTION_CURRENCIES).getChildren().stream()
						.filter(node -> node.getName().equalsIgnoreCase("EUR") || node.getName().equals("USD")).count());
				// The rate table keeps its object id across the restart.
				assertEquals(rateTable, child(model, RATE_TABLES, "EUR -> USD").getObjectID());
				assertEquals(1.1, endRate(ServletAccess.get(PanelDataServlet.class), rateTable, march));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Löschen of a rate table an area uses and of a currency a rate table uses is refused with the vetoer's name; an unused
	 * currency goes, its display currency stays without it, and the model written then reads back up to the area's licence check.
	 */
	/** The default transaction currency, asked for through the actor API by its query ref, is the model's default transaction currency. */
	@Test
	void theDefaultTransactionCurrencyIsLookedUpByItsQueryRef(@TempDir Path data) throws Throwable {
		// runLoggedIn runs the body in a session opened against the configured folder.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TransactionCurrency standard = FiBasisActorApi.of(FiBasisActorApi.ADDRESS.withRemoteStageAlias("LNFOS")).currencyApi()
					.lookupTransactionCurrency(CurrencyApi.queryDefaultTransactionCurrency()).value();
			// The looked-up currency reports the same query ref it was requested by.
			assertEquals(CurrencyApi.queryDefaultTransactionCurrency(), standard.ref());
		});
	}

	@Test
	void aRateTableAnAreaUsesAndACurrencyARateTableUsesStay(@TempDir Path data) throws Throwable {
		// The base is kept because a server is started again on it after the session.
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
			currencies.createTransactionCurrencies(TRANSACTION_CURRENCIES, new String[] {"EUR", "USD", "SEK"}, 2, false);
			DataModelAccess.clear();
			CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
			TransactionCurrencyTreeDataNode usd = (TransactionCurrencyTreeDataNode) child(model, TRANSACTION_CURRENCIES, "USD");
			// Both SEK ids are taken now; the transaction currency is deleted below, the display
			// currency checked afterwards.
			long sek = child(model, TRANSACTION_CURRENCIES, "SEK").getObjectID();
			long sekDisplay = child(model, DISPLAY_CURRENCIES, "SEK").getObjectID();
			currencies.createCurrencyConversion(List.of(usd), List.of((DisplayCurrencyTreeDataNode) child(model, DISPLAY_CURRENCIES, "EUR")), RATE_TABLES);
			DataModelAccess.clear();
			// A fresh model is needed here because the one read above predates the rate table.
			TreeDataNode usdToEur = child(DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), RATE_TABLES, "USD -> EUR");
			long rateTable = usdToEur.getObjectID();
			// The older model still serves, since the transaction currencies have not changed
			// since it was read.
			long eur = child(model, TRANSACTION_CURRENCIES, "EUR").getObjectID();
			// The area is created with EUR as its currency.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("US Inc"), eur, 1700L);
			// deleteObjects returns the ids that stay; EUR stays because the new area uses it.
			assertEquals(Set.of(eur), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(eur)));
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// A mutable copy is edited and sent back whole.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(area));
			panel.put("currencyConversions", List.of(usdToEur));
			panels.updateByPanelData(area, panel);

			// Of the three, the rate table (used by the area) and USD (used by the rate table)
			// stay; SEK, used by nothing, goes.
			assertEquals(Set.of(rateTable, usd.getObjectID()),
					ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(rateTable, usd.getObjectID(), sek)));
			SessionServlet session = ServletAccess.get(SessionServlet.class);
			// Each refusal names the object that blocks the deletion: the area for the rate table,
			// the rate table for USD.
			assertEquals("US Inc", String.valueOf(session.readKillRefusal(rateTable)));
			assertEquals("USD -> EUR", String.valueOf(session.readKillRefusal(usd.getObjectID())));
			// SEK's display currency remains, but its reference transaction currency is now empty.
			assertNull(panels.readPanelData(sekDisplay).get("referenceTransactionCurrency"));
		});
		// the currencies and the rate table read back; the next start stops only at the licence check of the area's restore
		Exception refused = assertThrows(Exception.class, () -> SummaServer.start(ServerSettings.load()).stop());
		// The message text shows the failure came from the licence check, past the reading of
		// currencies and rate tables; the message is also the failure text.
		assertTrue(String.valueOf(refused.getMessage()).contains("lizenzierten Buchungskreisen"), String.valueOf(refused.getMessage()));
	}

	/**
	 * Löschen of a rate table taken out of an area's rate tables while the area has bookings, so that it still converts with it,
	 * is refused with the area's name; an unused rate table goes.
	 */
	@Test
	void aRateTableAnAreaWithBookingsStillConvertsWithStays(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// The booking model is created first; its euro currency is used for the area below.
			BookingModel booking = BookingModel.create();
			Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
			currencies.createTransactionCurrencies(TRANSACTION_CURRENCIES, new String[] {"GBP", "SEK"}, 2, false);
			DataModelAccess.clear();
			CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
			// Two rate tables are made in one call, "GBP -> EUR" and "SEK -> EUR", one per source
			// currency.
			currencies.createCurrencyConversion(List.of((TransactionCurrencyTreeDataNode) child(model, TRANSACTION_CURRENCIES, "GBP"),
					(TransactionCurrencyTreeDataNode) child(model, TRANSACTION_CURRENCIES, "SEK")),
					List.of((DisplayCurrencyTreeDataNode) child(model, DISPLAY_CURRENCIES, "EUR")), RATE_TABLES);
			DataModelAccess.clear();
			model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
			TreeDataNode gbpToEur = child(model, RATE_TABLES, "GBP -> EUR");
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Krakow Sp"), booking.euro().getObjectID(), 1700L);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(area));
			panel.put("currencyConversions", List.of(gbpToEur));
			panels.updateByPanelData(area, panel);
			// Booking into the area while GBP -> EUR is attached is what binds the rate table to
			// the area.
			booking.book(area, booking.expense(), booking.revenue(), 123456);
			panel = new HashMap<>(panels.readPanelData(area));
			// An empty list detaches the rate table, yet the bookings still convert with it.
			panel.put("currencyConversions", List.of());
			panels.updateByPanelData(area, panel);

			// GBP -> EUR stays and SEK -> EUR, never attached, goes; this model was read after
			// both rate tables existed.
			assertEquals(Set.of(gbpToEur.getObjectID()), ServletAccess.get(TreeEditServlet.class)
					.deleteObjects(List.of(gbpToEur.getObjectID(), child(model, RATE_TABLES, "SEK -> EUR").getObjectID())));
			assertEquals("Krakow Sp", String.valueOf(ServletAccess.get(SessionServlet.class).readKillRefusal(gbpToEur.getObjectID())));
		});
	}

	/**
	 * Löschen of an accounting and a consolidation area takes their journals with them, and their rate table goes after them:
	 * the data folder written then starts again, without the rate table.
	 */
	@Test
	void theRateTableOfDeletedAreasGoesAndTheModelStartsAgain(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
			currencies.createTransactionCurrencies(TRANSACTION_CURRENCIES, new String[] {"CHF", "GBP"}, 2, false);
			CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
			long chf = child(model, TRANSACTION_CURRENCIES, "CHF").getObjectID();
			currencies.createCurrencyConversion(List.of((TransactionCurrencyTreeDataNode) child(model, TRANSACTION_CURRENCIES, "GBP")),
					List.of((DisplayCurrencyTreeDataNode) child(model, DISPLAY_CURRENCIES, "CHF")), RATE_TABLES);
			DataModelAccess.clear();
			TreeDataNode gbpToChf = child(DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), RATE_TABLES, "GBP -> CHF");
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Alpen"))), false);
			TreeDataNode group = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Alpen", TreeDataNode.class);
			// The dimension is created under the group's first child node.
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Firmen"))), false);
			groups.createConsolidationDimensionElement(TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Firmen").getObjectID(),
					new HashMap<>(Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Alpen AG"), null)))), false);
			// The consolidation area goes under the group's second child; both areas use CHF.
			long[] areas = {TestServer.createAccountingArea("tester", (NameData) UIName.DE("Nordwerk AG"), chf, 1700L),
					TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK Alpen"), group.getChildren().get(1).getObjectID(), chf,
							TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Alpen AG").getObjectID())};
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Both areas get the same rate table, so it is in use twice.
			for (long area : areas) {
				Map<String, Object> panel = new HashMap<>(panels.readPanelData(area));
				panel.put("currencyConversions", List.of(gbpToChf));
				panels.updateByPanelData(area, panel);
			}
			// An empty result means all three went: the two areas, with their journals, and then
			// the rate table they used.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(areas[0], areas[1], gbpToChf.getObjectID())));
		});
		// A second session on the same folder reads the written data: the rate-table folder is
		// empty.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertEquals(List.of(), ((CurrencyTreeDataModel) DataModelAccess.get(
				Currency2TreeFilteredDelegatingTreeDataModelGenerator.class)).getCurrencyElement(RATE_TABLES).getChildren()));
	}

	@SuppressWarnings("unchecked")
	private static double endRate(PanelDataServlet panels, long rateTable, Month month) throws ServerAccessException {
		return ((Map<Object, CurrencyRateContainer>) panels.readPanelData(rateTable).get("RatesList")).values().iterator().next().getEndRate(month);
	}

	/**
	 * Scans the folder's children and keeps the first case-sensitive name match, so among "EUR"
	 * and "eur" only "EUR" answers to "EUR". If none matches, the assertion fails with the name as
	 * its message.
	 */
	private static TreeDataNode child(CurrencyTreeDataModel model, long folder, String name) {
		TreeDataNode found = null;
		for (TreeDataNode node : model.getCurrencyElement(folder).getChildren()) {
			if (name.equals(node.getName()) && found == null) {
				found = node;
			}
		}
		assertNotNull(found, name);
		return found;
	}
}
