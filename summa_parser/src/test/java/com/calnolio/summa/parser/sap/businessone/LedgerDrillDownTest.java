/*
 * Builds the SAP Business One journal tables OACT, OJDT and JDT1 in a MariaDB database, points a
 * parser context at it with one company, and fills a drill-down context with the account, the
 * month, the displayed value and a profit-center data source. It then loads the driller by the
 * class name its meta info gives. The driller's result is checked by the keys of its document
 * table and by looking up bookings by transaction id. The second test needs no database: it builds
 * the parser config from a company list and validates its first company config.
 */
package com.calnolio.summa.parser.sap.businessone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDriller;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.parser.TestDatabase;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

/**
 * The drill-down of the ledger connection as the client loads it (the class its meta info names):
 * from an imported value of account 1200 in January 2025 it runs its own SQL against the journal
 * tables of a ledger in MariaDB and lists the account's lines of that month.
 */
class LedgerDrillDownTest {

	@Test
	void drillDownListsTheJournalLinesOfTheValue() throws Exception {
		// The database is closed by try-with-resources when the test ends, whether it passes or
		// fails.
		try (TestDatabase db = TestDatabase.startMariaDB()) {
			// Account 1200 has three lines: transaction 17 debits 1000 on 10 January 2025,
			// transaction 18 credits 250.5 on 20 January, and transaction 19 debits 80 on 3
			// February. The 0400 line of transaction 17 belongs to another account.
			db.execute("CREATE DATABASE dbo",
					"CREATE TABLE dbo.OACT (AcctCode VARCHAR(15), AcctName VARCHAR(100), CreateDate DATE)",
					"CREATE TABLE dbo.OJDT (TransId INT, Memo VARCHAR(50))",
					"CREATE TABLE dbo.JDT1 (TransId INT, Line_ID INT, Account VARCHAR(15), LineMemo VARCHAR(50), DEBIT DECIMAL(19,6),"
							+ " CREDIT DECIMAL(19,6), SYSDEB DECIMAL(19,6), SYSCRED DECIMAL(19,6), RefDate DATE, ProfitCode VARCHAR(8))",
					"INSERT INTO dbo.OACT VALUES ('1200', 'Bank', '2020-01-01'), ('0400', 'Umsatzerloese', '2020-01-01')",
					"INSERT INTO dbo.OJDT VALUES (17, 'Rechnung 17'), (18, 'Zahlung 18'), (19, 'Rechnung 19')",
					"INSERT INTO dbo.JDT1 VALUES (17, 0, '1200', 'Kunde A', 1000, 0, 1000, 0, '2025-01-10', NULL),"
							+ " (17, 1, '0400', 'Kunde A', 0, 1000, 0, 1000, '2025-01-10', NULL),"
							+ " (18, 0, '1200', 'Lieferant B', 0, 250.5, 0, 250.5, '2025-01-20', ''),"
							+ " (19, 0, '1200', 'Kunde C', 80, 0, 80, 0, '2025-02-03', NULL)");

			SuSaParserAssignmentTableContext parserContext = new SuSaParserAssignmentTableContext();
			// Writes the test database's driver, URL and user into the parser context, which the
			// drill-down context is given below.
			new ParserJDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), "").fillPersistent(parserContext);
			Company company = new Company();
			company.setName("Werk Nord");
			// The id in the data source is the same string that the profit-center data source
			// below names as its company.
			company.setIdInDataSource("Werk Nord");
			// The company list is kept as one string property, in the form Company.toString gives.
			parserContext.setProperty("companyList", Company.toString(List.of(company)));

			ExternalBookingDrillerContext context = new ExternalBookingDrillerContext(null);
			context.setParserContext(parserContext);
			context.setBookingMonth(Month.create(2025, 1));
			// 749.5 is January's balance of account 1200: the 1000 debit of transaction 17 less
			// the 250.5 credit of transaction 18. February's 80 is not part of it.
			context.setDisplayedValue(749.5);
			// The account node carries the label "1200 Bank", the same text under which the
			// account's data source is added below.
			context.setDimension(ExternalBookingDrillerContext.DIM_ACCOUNT,
					new AccountTreeDataNode(1, Name.valueOf("1200 Bank"), null, null, null, true, URIPath.NIL));
			TechnicalConfig account = new TechnicalConfig();
			// baseAccountNr holds the bare number, as the Account column of JDT1 stores it.
			account.setAttribute("baseAccountNr", "1200");
			context.addAccountDataSource(ExternalBookingDrillerContext.DIM_ACCOUNT, "1200 Bank", false, account);
			TechnicalConfig profitCenter = new TechnicalConfig();
			profitCenter.setAttribute(ExternalBookingDrillerContext.TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME, "Werk Nord");
			// The profit-center data source names its company under the attribute key that the
			// drill-down context defines for it.
			context.addDataSource(ExternalBookingDrillerContext.DIM_PROFIT_CENTER, "Werk Nord", profitCenter);

			// The driller is made by reflection from the class name in the meta info, so the test
			// runs the class the client names. It needs an accessible no-argument constructor.
			ExternalBookingDriller driller = (ExternalBookingDriller) Class
					.forName(ExternalDrilldownMetaInfo.SAPBusinessOneJDBCExternalBookingDrillerMetaInfo.getJavaClassName())
					.getDeclaredConstructor().newInstance();
			driller.setContext(context);
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			// The abort controller is created with false, and the status callback discards every
			// status it is given.
			ExternalBookingDrillerResult result = driller.load(log, new UserAbortController(false), status -> {
			});

			// Only rows with a key are counted, so the expected 2 stands for transactions 17 and
			// 18. The log text is the failure message.
			assertEquals(2, result.getBelegeTable().getRows().stream().filter(row -> row.getKey() != null).count(), log.toString());
			assertEquals("17", result.getExternalBooking("17").getID());
			assertEquals("18", result.getExternalBooking("18").getID());
			// Transaction 19 is dated in February, outside the booking month.
			assertNull(result.getExternalBooking("19"));
		}
	}

	/** A company of the legacy list gets the default year-end code, as a config read from XML does, and so passes validation. */
	@Test
	void aCompanyOfTheLegacyListPassesValidationWithTheDefaultYearEndCode() throws Exception {
		SuSaParserAssignmentTableContext parserContext = new SuSaParserAssignmentTableContext();
		Company company = new Company();
		company.setName("Werk Nord");
		// The same string property as in the drill-down test carries the list, from which the
		// parser config builds its company configs.
		parserContext.setProperty("companyList", Company.toString(List.of(company)));

		((SAPBusinessOneJDBCParserCompanyConfig) new SAPBusinessOneJDBCParserConfig(parserContext).getCompanyConfig(0)).doValidate2();
	}
}
