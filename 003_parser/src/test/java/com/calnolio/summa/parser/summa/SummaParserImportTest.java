package com.calnolio.summa.parser.summa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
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
import com.calnolio.summa.parser.TestDatabase;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;

/**
 * Trial-balance imports through the parsers as the client runs them (parser service, builder,
 * import controller without a dialog), logged in at a server on a free port: the SQL parser reads
 * a table in MariaDB and in PostgreSQL.
 */
class SummaParserImportTest {

	@TempDir
	static Path data;
	private static TestSession session;

	@BeforeAll
	static void login() throws Exception {
		session = TestSession.start(data);
	}

	@AfterAll
	static void logout() throws Exception {
		session.close();
	}

	@Test
	void sqlParserReadsATableInMariaDB() throws Exception {
		try (TestDatabase db = TestDatabase.startMariaDB()) {
			assertImportsTrialBalance(db);
		}
	}

	@Test
	void sqlParserReadsATableInPostgreSQL() throws Exception {
		try (TestDatabase db = TestDatabase.startPostgreSQL()) {
			assertImportsTrialBalance(db);
		}
	}

	/** Balances of two accounts in two months; rows of a legal entity not configured are left out. */
	private static void assertImportsTrialBalance(TestDatabase db) throws Exception {
		db.execute("CREATE TABLE susa (period VARCHAR(6), company VARCHAR(10), konto_nr VARCHAR(10), konto_name VARCHAR(40), saldo DECIMAL(12,2))",
				"INSERT INTO susa VALUES ('202501', 'B100', '0400', 'Umsatzerloese', -1500.50), ('202501', 'B100', '1200', 'Bank', 1500.50),"
						+ " ('202502', 'B100', '1200', 'Bank', 200), ('202501', 'B999', '1200', 'Bank', 7)");

		SuSaParserAssignmentTableContext config = new SuSaParserAssignmentTableContext();
		new ParserJDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), "").fillPersistent(config);
		Company company = new Company();
		company.setName("Werk Nord");
		company.setIdInDataSource("B100");
		company.setIdInSumma("B100");
		config.setProperty("companyList", Company.toString(List.of(company)));

		SQLQueryNode query = new SQLQueryNode();
		query.setViewName("Summen und Salden");
		query.setDefaultValues();
		query.setFunction(SQLQueryNode.TYPE_SINGLE_REQUEST, "SELECT period, company, konto_nr, konto_name, saldo FROM susa");
		query.setResult("PERIOD", "period");
		query.setResult("CompanyID", "company");
		query.setResult("AccountNr", "konto_nr");
		query.setSelected("AccountNr", true);
		query.setResult("AccountName", "konto_name");
		query.setResult("Value", "saldo");

		IdentifiableView timeLevel = DefaultSuSaParserImportContext.getActualTimeLevel();
		IdentifiableView valuationLevel = DefaultSuSaParserImportContext.getRootValuationLevel();
		SummaJDBCParserImportContext importContext = new SummaJDBCParserImportContext(timeLevel, valuationLevel, null, null,
				Month.create(2025, 1), query);

		SuSaDocument document = parse(SuSaParserMetaInfo.SUMMA_JDBC_PARSER_META_INFO, config, importContext);
		assertEquals(Map.of("2025-01 0400 Umsatzerloese", -1500.5, "2025-01 1200 Bank", 1500.5, "2025-02 1200 Bank", 200.0), balances(document));
	}

	/** As the client's import: the parser the meta info names, its context, a controller without a dialog. */
	static SuSaDocument parse(SuSaParserMetaInfo parserInfo, SuSaParserAssignmentTableContext config, SuSaParserImportContext importContext)
			throws Exception {
		SuSaParser parser = ParserService.get().createParserBuilder(parserInfo.getJavaClassName()).createSuSaParser();
		parser.setSuSaParserContext(config);
		StringBufferProcessLogger log = new StringBufferProcessLogger();
		ImportController controller = new ImportController(parser, importContext, log);
		return controller.executeAutoTaskAndGetResult().orElseThrow(() -> new AssertionError(log.toString()));
	}

	/** The balance (debit less credit) of each booking month and account. */
	static Map<String, Double> balances(SuSaDocument document) {
		Map<String, Double> result = new TreeMap<>();
		for (SuSaDocument.BusinessEvent event : document.getBusinessEvents()) {
			String month = String.format("%04d-%02d", event.getBookingDay().getYear(), event.getBookingDay().getMonth());
			for (SuSaDocument.BusinessEvent.Entry entry : event.getEntries()) {
				result.merge(month + " " + entry.getAccount(), entry.getDebit() - entry.getCredit(), Double::sum);
			}
		}
		return result;
	}
}
