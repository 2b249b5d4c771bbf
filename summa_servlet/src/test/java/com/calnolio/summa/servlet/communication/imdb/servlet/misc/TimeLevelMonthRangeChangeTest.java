/*
 * Checks what follows a change of a time level's month range, sending the change the way the
 * client does, through TimeLevelServlet. Each of the three tests runs in its own TestServer
 * session and sets up some state that depends on a range. That state is rates in a EUR to USD
 * table, a consolidated statement and an audit trail on a plan level, or a booking in January. The
 * test then calls setRange and reads the result back through panel data, data models or the stored
 * business event. The private helpers share the rate table's panel map, and setEndRate and endRate
 * both find a level's rates by its time level.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import ln.base_data.text.NameData;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AuditTrailPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModel;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;

/**
 * Zeitraum ändern of a time level reaches what waits for its range: the rate tables, a consolidated statement on the level,
 * its audit trails and the open client's model of the actual level.
 */
class TimeLevelMonthRangeChangeTest {

	/**
	 * Moves the start of level 1201 three months earlier. A rate entered for the second month of
	 * the old range must still read the same afterwards.
	 */
	@Test
	void anEarlierActualStartKeepsTheRateTablesOpenWithTheirRates(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			long table = rateTable();
			// The range is read from the client's model before the change, so both the rate month
			// and the new start are derived from the old range.
			MonthRange actual = DataModelAccess.<ActualTimeLevelDataModel>get(ActualTimeLevelDataModelGenerator.class).getActualTimeLevel()
					.getTimeLevelMonthRange();
			// createMonth(1) is one month after the first month. For example, if the range starts
			// in January, the rate goes into February.
			Month second = actual.getFirstMonth().createMonth(1);
			setEndRate(table, 1201L, second, 1.1);
			// Only the start moves, three months back. For a range of January to December the new
			// range starts in October of the year before and still ends in December.
			MonthRange earlier = new MonthRange(actual.getFirstMonth().createMonth(-3), actual.getLastMonth());
			setRange(1201L, earlier);
			// Exact equality holds because the stored 1.1 is compared with itself, not with a
			// computed value.
			assertEquals(1.1, endRate(table, 1201L, second));
			// the open client's actual level, whose months the table shows, follows
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(earlier, DataModelAccess.<ActualTimeLevelDataModel>get(ActualTimeLevelDataModelGenerator.class).getActualTimeLevel()
					.getTimeLevelMonthRange());
		});
	}

	/**
	 * Narrows a plan level from January–December to April–December and then widens it back. The
	 * statement and the trail are clipped to the new range, and the February rate does not come
	 * back when the range widens.
	 */
	@Test
	void aPlanLevelsStatementAuditTrailAndRatesFollowItsNewStart(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			long plan = TestServer.createPlanningTimeLevel("tester", "Forecast", new MonthRange(month(1), month(12)));
			long table = rateTable();
			setEndRate(table, plan, month(2), 1.2);
			// a consolidated statement in a group's tree on the plan level, made as MultidimensionalTreeServlet makes it behind the licence check
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern"))), false);
			// This is the multidimensional tree, found by its name, that holds the statement; it
			// is looked up again below by the same key.
			long tree = TestServer.find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class), "Konzernabschlüsse").getObjectID();
			long group = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern").getObjectID();
			// getOrCreateTree with the key (plan level, group) gives the tree for exactly that
			// pair, and its root is the parent for the statement.
			long root = TestServer.write("tester", "inner tree behind the licence check", () -> IdentifiableManager.current()
					.<MultidimensionalTree>getIdentifiable(tree).getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL, plan,
							TreeDimension.GROUP, group))).getRoot().getObjectID());
			// The statement covers January to June, inside the plan's range at this point.
			ServletAccess.get(FinancialStatementServlet.class).createConsolidatedFinancialStatementNode(root, new MonthRange(month(1), month(6)),
					Name.valueOf("KA"));
			// The same DimensionKey is used again to reach the same tree. The statement is taken
			// as the root's first child because it is the only node made under that root.
			long statement = TestServer.write("tester", "the statement", () -> IdentifiableManager.current().<MultidimensionalTree>getIdentifiable(tree)
					.getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL, plan, TreeDimension.GROUP, group))).getRoot()
					.getChildren().get(0).getObjectID());
			// an audit trail of the plan level over January to June
			TreeDataModel trails = DataModelAccess.get(AuditTrailDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, plan));
			ServletAccess.get(AuditTrailPanelServlet.class).createBusinessEventAuditTrail(Name.valueOf("AT"), trails.getRoot().getObjectID(), false, false);
			long trail = TestServer.find(trails, "AT").getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The read panel map is copied and only the period keys are changed, so the update
			// sends every other field back as it was read.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(trail));
			// Switches the trail from its whole period to the set period of January to June that
			// the assertion below checks.
			panel.put("isWholePeriod", false);
			panel.put("period", new MonthRange(month(1), month(6)));
			panels.updateByPanelDataIncludingIdentifiableName(trail, panel, false);

			// The new range of April to December overlaps January to June only in April to June,
			// so both the statement and the trail are expected to become April to June.
			setRange(plan, new MonthRange(month(4), month(12)));
			assertEquals(new MonthRange(month(4), month(6)), panels.readPanelData(statement).get("monthRange"));
			assertEquals(new MonthRange(month(4), month(6)), panels.readPanelData(trail).get("period"));
			// the rate of February left the range with it, and is not there once the range takes February again
			setRange(plan, new MonthRange(month(1), month(12)));
			// The month reads 1.0, not the 1.2 entered before the range was narrowed.
			assertEquals(1.0, endRate(table, plan, month(2)));
		});
	}

	/**
	 * Moves the start of level 1201 to April after an entry has been booked on the actual level.
	 * The entry must end up with no months at all.
	 */
	@Test
	void aLaterActualStartTakesTheBookingsBeforeItOutOfTheirEntries(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			// The entry is named january by the test; it books 1000 against -1000 on
			// model.actual().
			long january = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("B1", areaNode, model.actual(),
					model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 1000, -1000), Name.valueOf("B1"), null).getObjectID();
			// Ja to "Sämtliche Geschäftsvorfälle, die außerhalb des neuen Zeitraums liegen, werden unwiderruflich gelöscht."
			setRange(1201L, new MonthRange(month(4), month(12)));
			// The lambda returns -1 when the entry has no joined month range left, and otherwise
			// the month of year of its first month. An entry that kept January would therefore
			// give 1 and fail.
			assertEquals(-1L, TestServer.write("tester", "the entry's months", () -> {
				MonthRange months = IdentifiableManager.current().<DefaultBusinessEvent>getIdentifiable(january).calculateCompleteJoinedMonthRange();
				return months == null ? -1L : months.getFirstMonth().getMonthOfYear();
			}));
		});
	}

	/**
	 * Every month made here falls in TestServer.YEAR, so the ranges in these tests lie within that
	 * one year.
	 */
	private static Month month(int month) {
		return Month.create(TestServer.YEAR, month);
	}

	/** Zeitraum ändern, as the time level section's action sends it. */
	private static void setRange(long level, MonthRange range) throws Exception {
		// The parameter takes the level's object id and the range converted to the older month
		// interval type that the servlet expects.
		ServletAccess.get(TimeLevelServlet.class).executeWritingSetMonthInterval(new SetTimeLevelIntervalParameter(level,
				LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range)));
	}

	/** The rate table EUR -> USD, made as the Währungsumrechnung section's dialogs make it. */
	private static long rateTable() throws Exception {
		Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
		// Creates the EUR and USD transaction currencies under folder 1351, where child finds EUR
		// below.
		currencies.createTransactionCurrencies(1351L, new String[] {"EUR", "USD"}, 2, false);
		CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
		// Links the EUR transaction currency to the USD display currency, with the new conversion
		// placed under folder 1324.
		currencies.createCurrencyConversion(List.of((TransactionCurrencyTreeDataNode) child(model, 1351L, "EUR")),
				List.of((DisplayCurrencyTreeDataNode) child(model, 1350L, "USD")), 1324L);
		// Clears the cached data models so that the next get builds the currency tree again, after
		// the conversion "EUR -> USD" was added.
		DataModelAccess.clear();
		return child(DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), 1324L, "EUR -> USD").getObjectID();
	}

	/**
	 * Returns the first child under the folder whose name equals the given one; orElseThrow throws
	 * NoSuchElementException if there is none.
	 */
	private static TreeDataNode child(CurrencyTreeDataModel model, long folder, String name) {
		return model.getCurrencyElement(folder).getChildren().stream().filter(node -> name.equals(node.getName())).findFirst().orElseThrow();
	}

	/** The rate entered in the table's panel for the level, and saved. */
	@SuppressWarnings("unchecked")
	private static void setEndRate(long table, long level, Month month, double rate) throws Exception {
		// Reads the table's panel data, puts the level's rates into its RatesList and writes the
		// whole panel back, as a save in the panel would.
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> panel = panels.readPanelData(table);
		TimeLevelTreeDataNode node = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "", TimeLevelTreeDataNode.class, level);
		// A fresh container is made holding only this month's end rate, and it is put under the
		// level's stripped node.
		CurrencyRateContainer rates = new CurrencyRateContainer(node);
		rates.setEndRate(month, rate);
		((Map<Object, CurrencyRateContainer>) panel.get("RatesList")).put(node.strip(), rates);
		panels.updateByPanelDataIncludingIdentifiableName(table, panel, false);
	}

	/** The end rate of the level in the month, as the opened table shows it. */
	@SuppressWarnings("unchecked")
	private static double endRate(long table, long level, Month month) throws Exception {
		// Picks the first container in RatesList whose time level has this object id, and throws
		// if the table holds none for the level.
		return ((Map<Object, CurrencyRateContainer>) ServletAccess.get(PanelDataServlet.class).readPanelData(table).get("RatesList")).values()
				.stream().filter(rates -> rates.getTimeLevel().getObjectID() == level).findFirst().orElseThrow().getEndRate(month);
	}
}
