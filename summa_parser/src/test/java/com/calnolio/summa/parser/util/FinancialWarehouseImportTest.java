/*
 * Creates the three staging-area tables Bundle, FinancialPostingLine and ElementAttribute in
 * PostgreSQL and fills them for legal entity W10. It then builds an LNFWH parser config with the
 * database, the one company, the GL-account and cost-center dimensions, time level IST, adjustment
 * level HB, import type DURATION and 12 booking periods a year. The parser is created by the class
 * name the meta info gives, reads the persistent form of that config, and runs under an import
 * controller with a context for January 2025. Each entry of the resulting document is reduced to
 * its month, profit center and account with debit less credit, and the map is compared as a whole.
 */
package com.calnolio.summa.parser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.sections.importconfiguration.ImportController;
import com.calnolio.summa.client.sections.importconfiguration.ParserService;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.TestDatabase;
import com.calnolio.summa.parser.stagingarea.DebKredAccountRangesContainer;
import com.calnolio.summa.parser.stagingarea.LNFWHImportType;
import com.calnolio.summa.parser.stagingarea.LNFWHJDBCParserConfig;
import com.calnolio.summa.parser.stagingarea.LNFWHJDBCParserImportContext;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

/**
 * The staging area parser as the client runs it (parser service, builder, import controller
 * without a dialog), logged in at a server on a free port: it reads the postings of a legal entity
 * and the names of its accounts and cost centers from staging area tables in PostgreSQL.
 */
class FinancialWarehouseImportTest {

	@Test
	void stagingAreaParserReadsPostingsInPostgreSQL(@TempDir Path data) throws Exception {
		// The database and the session close in reverse order of opening when the try block ends.
		try (TestDatabase db = TestDatabase.startPostgreSQL(); TestSession session = TestSession.start(data)) {
			db.execute("CREATE TABLE \"Bundle\" (\"BundleCode\" VARCHAR(10), \"LegalEntityCode\" VARCHAR(10), \"AdjustmentLevelCode\" VARCHAR(10),"
					+ " \"DataLevelCode\" VARCHAR(10), \"FiscalYear\" INT)",
					"CREATE TABLE \"FinancialPostingLine\" (\"BundleCode\" VARCHAR(10), \"Period\" INT, \"Dim_GLAccount\" VARCHAR(10),"
							+ " \"Dim_CostCenter\" VARCHAR(10), \"Debit\" DECIMAL(12,2), \"Credit\" DECIMAL(12,2), \"DebitTC\" DECIMAL(12,2),"
							+ " \"CreditTC\" DECIMAL(12,2), \"TransactionCurrencyCode\" VARCHAR(3))",
					"CREATE TABLE \"ElementAttribute\" (\"LegalEntityCode\" VARCHAR(10), \"DimensionCode\" VARCHAR(20), \"AttributeCode\" VARCHAR(20),"
							+ " \"FiscalYear\" INT, \"PeriodFrom\" INT, \"PeriodTo\" INT, \"ElementCode\" VARCHAR(10), \"StringValue\" VARCHAR(50))",
					// a bundle of another adjustment level is not read
					"INSERT INTO \"Bundle\" VALUES ('B1', 'W10', 'HB', 'IST', 2025), ('B2', 'W10', 'HB2', 'IST', 2025)",
					"INSERT INTO \"FinancialPostingLine\" VALUES ('B1', 1, '1200', NULL, 500, 0, 0, 0, 'EUR'), ('B1', 1, '0400', 'K1', 0, 500, 0, 0, 'EUR'),"
							+ " ('B1', 2, '1200', NULL, 0, 100, 0, 0, 'EUR'), ('B1', 2, '1200', NULL, 30, 30, 0, 0, 'EUR'), ('B2', 1, '1200', NULL, 9, 0, 0, 0, 'EUR')",
					"INSERT INTO \"ElementAttribute\" VALUES ('W10', 'GLAccount', 'name', 2025, 1, 12, '1200', 'Bank'),"
							+ " ('W10', 'GLAccount', 'name', 2025, 1, 12, '0400', 'Umsatz'), ('W10', 'CostCenter', 'name', 2025, 1, 12, 'K1', 'Vertrieb')");

			Company company = new Company();
			company.setName("Werk Nord");
			// W10 matches the LegalEntityCode of the Bundle and ElementAttribute rows.
			company.setIdInDataSource("W10");
			company.setIdInSumma("W10");
			LNFWHParserDimensionConfig dimensions = new LNFWHParserDimensionConfig();
			// Both dimensions use the codes that appear in ElementAttribute's DimensionCode
			// column, GLAccount and CostCenter; the names in the expected result come from those
			// rows.
			dimensions.setDimensionList(new ArrayList<>(List.of(
					new DimensionContainer(DimensionContainer.Dimension.GL_ACCOUNT, "GLAccount", "Konto", "", true),
					new DimensionContainer(DimensionContainer.Dimension.COST_CENTER, "CostCenter", "Kostenstelle", "", true))));
			dimensions.setTimeLevelList(new ArrayList<>(List.of("IST")));
			// Only adjustment level HB is listed, and bundle B2, at level HB2 with its 9 on 1200,
			// is absent from the expected values.
			dimensions.setAdjustmentLevelList(new ArrayList<>(List.of("HB")));
			dimensions.setImportType(LNFWHImportType.DURATION);
			// a debit/credit range without a saldo type (its transformation is off) is saved too
			dimensions.setDebKredAccountRangesContainerList(new ArrayList<>(List.of(new DebKredAccountRangesContainer("9000"))));
			LNFWHJDBCParserConfig config = new LNFWHJDBCParserConfig();
			config.setDatabaseConfig(new JDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), ""));
			config.setCompaniesList(new ArrayList<>(List.of(company)));
			config.setDimensionConfig(dimensions);
			config.setBookingPeriodsPerYear(12);

			IdentifiableView timeLevel = DefaultSuSaParserImportContext.getActualTimeLevel();
			IdentifiableView valuationLevel = DefaultSuSaParserImportContext.getRootValuationLevel();
			Month month = Month.create(2025, 1);
			// The context covers January 2025 and holds the company as the one element of its
			// company array.
			DefaultImportContext importContext = new DefaultImportContext(timeLevel, valuationLevel, valuationLevel, null, null, (byte) 2, month,
					LisaTimeUtil.toDate(month.getLastDay()), 2025, 1, 2, month.toMonthRange(), null, new Company[] { company }, null, null, null,
					null, null, null, null, null, null);
			SuSaParser parser = ParserService.get().createParserBuilder(SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getJavaClassName())
					.createSuSaParser();
			// The parser reads the config's persistent form, not the object, so only what
			// toPersistent writes reaches it.
			parser.setSuSaParserContext(config.toPersistent());
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			SuSaDocument document = new ImportController(parser, new LNFWHJDBCParserImportContext(importContext, new ArrayList<>()), log)
					.executeAutoTaskAndGetResult().orElseThrow(() -> new AssertionError(log.toString()));

			// put replaces an earlier value under the same key, so each key is expected once.
			Map<String, Double> values = new TreeMap<>();
			for (SuSaDocument.BusinessEvent event : document.getBusinessEvents()) {
				for (SuSaDocument.BusinessEvent.Entry entry : event.getEntries()) {
					values.put(event.getBookingDay().getMonth() + " " + entry.getProfitCenter() + " " + entry.getAccount(),
							entry.getDebit() - entry.getCredit());
				}
			}
			// January's B1 lines give 1200 +500 with no cost center, under profit center
			// W10.Standard, and 0400 -500 on cost center K1, shown with its name as W10.K1
			// Vertrieb. February's 1200 lines give -100, since the line with 30 debit and 30
			// credit nets to zero. Accounts carry their names from ElementAttribute.
			assertEquals(Map.of("1 W10.K1 Vertrieb 0400 Umsatz", -500.0, "1 W10.Standard 1200 Bank", 500.0, "2 W10.Standard 1200 Bank", -100.0),
					values);
		}
	}
}
