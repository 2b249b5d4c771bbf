/*
 * Runs the SQL trial-balance parser the way the client does and compares the document's balances
 * per month and account with the rows of a table named susa. One session, started before all tests
 * and closed after them, serves the whole class. One AccountingAreaImport, made after login, takes
 * the PostgreSQL document into an accounting area. assertImportsTrialBalance holds the steps both
 * database tests share: it creates and fills the table, writes the connection and company into a
 * parser context, maps query columns onto result fields, runs parse and reduces the document with
 * balances. Two further tests cover the difference account and the replacement of a placeholder in
 * a query.
 */
package com.calnolio.summa.parser.summa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.sections.importconfiguration.ImportController;
import com.calnolio.summa.client.sections.importconfiguration.ParserService;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.parser.AccountingAreaImport;
import com.calnolio.summa.parser.TestDatabase;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.SuSaDocument;

/**
 * Trial-balance imports through the parsers as the client runs them (parser service, builder,
 * import controller without a dialog), logged in at a server on a free port: the SQL parser reads
 * a table in MariaDB and in PostgreSQL.
 */
class SummaParserImportTest {

	/**
	 * Static, so that the BeforeAll method can hand it to the session; all tests of the class
	 * share this one directory.
	 */
	@TempDir
	static Path data;
	/**
	 * Open from login to logout, so every test runs against the same server.
	 */
	private static TestSession session;

	private static AccountingAreaImport area;

	@BeforeAll
	static void login() throws Exception {
		session = TestSession.start(data);
		// Made after the session has started, and reused by every test that imports into an area.
		area = new AccountingAreaImport();
	}

	@AfterAll
	static void logout() throws Exception {
		session.close();
	}

	@Test
	void sqlParserReadsATableInMariaDB() throws Exception {
		// The database lives only for this test; try-with-resources closes it even when an
		// assertion fails.
		try (TestDatabase db = TestDatabase.startMariaDB()) {
			assertImportsTrialBalance(db, false);
		}
	}

	@Test
	void sqlParserReadsATableInPostgreSQLWhoseBalancesAreImportedIntoAnAccountingArea() throws Exception {
		try (TestDatabase db = TestDatabase.startPostgreSQL()) {
			assertImportsTrialBalance(db, true);
		}
	}

	/** With a difference account chosen, each month is balanced on it: 100 booked on the bank alone give -100 there. */
	@Test
	void sqlParserBalancesEachMonthOnTheChosenDifferenceAccount() throws Exception {
		try (TestDatabase db = TestDatabase.startMariaDB()) {
			// The year comes from the clock so that the period lies in the same year as the import
			// month given below.
			int year = LocalDate.now().getYear();
			db.execute("CREATE TABLE susa (period VARCHAR(6), company VARCHAR(10), konto_nr VARCHAR(10), konto_name VARCHAR(40), saldo DECIMAL(12,2))",
					"INSERT INTO susa VALUES ('" + year + "01', 'B100', '1200', 'Bank', 100)");
			// Same connection and company set-up as in assertImportsTrialBalance.
			SuSaParserAssignmentTableContext config = new SuSaParserAssignmentTableContext();
			new ParserJDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), "").fillPersistent(config);
			Company company = new Company();
			company.setName("Werk Nord");
			company.setIdInDataSource("B100");
			company.setIdInSumma("B100");
			config.setProperty("companyList", Company.toString(List.of(company)));
			SQLQueryNode query = new SQLQueryNode();
			query.setDefaultValues();
			query.setFunction(SQLQueryNode.TYPE_SINGLE_REQUEST, "SELECT period, company, konto_nr, konto_name, saldo FROM susa");
			query.setResult("PERIOD", "period");
			query.setResult("CompanyID", "company");
			query.setResult("AccountNr", "konto_nr");
			query.setSelected("AccountNr", true);
			query.setResult("AccountName", "konto_name");
			query.setResult("Value", "saldo");
			// The difference account is the one setting that the shared trial-balance steps do not
			// make.
			query.setDifferenceAccount("9999");

			SuSaDocument document = parse(SuSaParserMetaInfo.SUMMA_JDBC_PARSER_META_INFO, config, new SummaJDBCParserImportContext(
					DefaultSuSaParserImportContext.getActualTimeLevel(), DefaultSuSaParserImportContext.getRootValuationLevel(), null, null,
					Month.create(year, 1), query));
			// The month holds 100 on 1200 alone, so 9999 takes -100 and the month sums to zero.
			// Its key has no name because the table has no row for 9999.
			assertEquals(Map.of(year + "-01 1200 Bank", 100.0, year + "-01 9999", -100.0), balances(document));
		}
	}

	/** A query with an ß ahead of a placeholder: the placeholder is replaced where it stands. */
	@Test
	void aPlaceholderAfterAnEszettIsReplacedWhereItStands() throws Exception {
		// Only the first value of the holder is given; with it, %company% turns into B100.
		SummaJDBCParser.Transformer transformer = new SummaJDBCParser.Transformer(
				new SummaJDBCParser.DefaultTransformerValueHolder("B100", null, null, null, null));
		assertEquals("SELECT * FROM susa WHERE konto_name <> 'Maß' AND company = 'B100'",
				transformer.transform("SELECT * FROM susa WHERE konto_name <> 'Maß' AND company = '%company%'"));
	}

	/**
	 * Balances of two accounts in two months of this year (the range of a new model's actual time level); rows of a legal
	 * entity not configured are left out. Handed on to the accounting area if asked, they are its accounts' values.
	 */
	private static void assertImportsTrialBalance(TestDatabase db, boolean intoArea) throws Exception {
		int year = LocalDate.now().getYear();
		// Every capital Y in the insert is replaced by the year, so 'Y01' becomes the January
		// period; the statement must therefore hold no other capital Y. The B999 row belongs to no
		// configured company.
		db.execute("CREATE TABLE susa (period VARCHAR(6), company VARCHAR(10), konto_nr VARCHAR(10), konto_name VARCHAR(40), saldo DECIMAL(12,2))",
				("INSERT INTO susa VALUES ('Y01', 'B100', '0400', 'Umsatzerloese', -1500.50), ('Y01', 'B100', '1200', 'Bank', 1500.50),"
						+ " ('Y02', 'B100', '0400', 'Umsatzerloese', -200), ('Y02', 'B100', '1200', 'Bank', 200), ('Y01', 'B999', '1200', 'Bank', 7)").replace("Y", String.valueOf(year)));

		SuSaParserAssignmentTableContext config = new SuSaParserAssignmentTableContext();
		new ParserJDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), "").fillPersistent(config);
		Company company = new Company();
		company.setName("Werk Nord");
		company.setIdInDataSource("B100");
		company.setIdInSumma("B100");
		// Only B100 is listed, and the B999 row's 7 is absent from the expected balances.
		config.setProperty("companyList", Company.toString(List.of(company)));

		SQLQueryNode query = new SQLQueryNode();
		query.setViewName("Summen und Salden");
		query.setDefaultValues();
		// Each setResult below pairs a result field the parser knows, on the left, with a column
		// of this SELECT, on the right.
		query.setFunction(SQLQueryNode.TYPE_SINGLE_REQUEST, "SELECT period, company, konto_nr, konto_name, saldo FROM susa");
		query.setResult("PERIOD", "period");
		query.setResult("CompanyID", "company");
		query.setResult("AccountNr", "konto_nr");
		query.setSelected("AccountNr", true);
		query.setResult("AccountName", "konto_name");
		query.setResult("Value", "saldo");

		IdentifiableView timeLevel = DefaultSuSaParserImportContext.getActualTimeLevel();
		IdentifiableView valuationLevel = DefaultSuSaParserImportContext.getRootValuationLevel();
		// The import starts in January of the current year, on the actual time level and the root
		// valuation level.
		SummaJDBCParserImportContext importContext = new SummaJDBCParserImportContext(timeLevel, valuationLevel, null, null,
				Month.create(year, 1), query);

		SuSaDocument document = parse(SuSaParserMetaInfo.SUMMA_JDBC_PARSER_META_INFO, config, importContext);
		// January holds 0400 at -1500.50 and 1200 at 1500.50; February holds -200 and 200. The
		// B999 row's 7 does not appear.
		assertEquals(Map.of(year + "-01 0400 Umsatzerloese", -1500.5, year + "-01 1200 Bank", 1500.5, year + "-02 0400 Umsatzerloese", -200.0,
				year + "-02 1200 Bank", 200.0), balances(document));
		// Only the PostgreSQL test goes on into the accounting area.
		if (!intoArea) {
			return;
		}
		// The import context is handed over in its persistent form.
		List<ValueArray> values = area.importIntoArea(SuSaParserMetaInfo.SUMMA_JDBC_PARSER_META_INFO, config,
				SuSaParserImportContext.toPersistent(importContext), document, Month.create(year, 1));
		// the area's accounts book the document's values of each month: they stand at these at the months' ends
		for (int month = 1; month <= 2; month++) {
			// The longs are amounts times 100. The first array ends January at -1500.50 and
			// February at -1500.50 - 200 = -1700.50; the second array shows the opposite signs.
			assertEquals(month == 1 ? -150050L : -170050L, values.get(0).getValue(Month.create(year, month), ValueArray.GET_END));
			assertEquals(month == 1 ? 150050L : 170050L, values.get(1).getValue(Month.create(year, month), ValueArray.GET_END));
		}
	}

	/** As the client's import: the parser the meta info names, its context, a controller without a dialog. */
	static SuSaDocument parse(SuSaParserMetaInfo parserInfo, SuSaParserAssignmentTableContext config, SuSaParserImportContext importContext)
			throws Exception {
		// Finds the builder by the class name in the meta info and has it create the parser.
		SuSaParser parser = ParserService.get().createParserBuilder(parserInfo.getJavaClassName()).createSuSaParser();
		// The parser gets its config before the controller runs it.
		parser.setSuSaParserContext(config);
		StringBufferProcessLogger log = new StringBufferProcessLogger();
		ImportController controller = new ImportController(parser, importContext, log);
		// An empty result fails the test, with the logged text as its message.
		return controller.executeAutoTaskAndGetResult().orElseThrow(() -> new AssertionError(log.toString()));
	}

	/** The balance (debit less credit) of each booking month and account. */
	static Map<String, Double> balances(SuSaDocument document) {
		// The keys are kept sorted, so a failure lists them in order.
		Map<String, Double> result = new TreeMap<>();
		for (SuSaDocument.BusinessEvent event : document.getBusinessEvents()) {
			// A key prefix such as 2025-01, zero-padded.
			String month = String.format("%04d-%02d", event.getBookingDay().getYear(), event.getBookingDay().getMonth());
			for (SuSaDocument.BusinessEvent.Entry entry : event.getEntries()) {
				// merge adds up entries of the same month and account across events, instead of
				// keeping only the last one.
				result.merge(month + " " + entry.getAccount(), entry.getDebit() - entry.getCredit(), Double::sum);
			}
		}
		return result;
	}
}
