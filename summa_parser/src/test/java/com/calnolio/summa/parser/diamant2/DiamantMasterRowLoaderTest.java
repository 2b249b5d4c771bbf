/*
 * Checks the master row loader and driller of this package in two ways. detailedStatement writes a
 * company configuration inline with an empty JDBCDatabaseConfig and initialises a loader for it.
 * It then returns the SQL built for one account and one cost object without connecting to any
 * database. Four tests call it with different HGB/IFRS codes, cost object kinds, cost center
 * loading and sign reversal, and look for one fragment of the text. The last test starts MariaDB
 * with minimal tables and runs a full load through the driller, expecting voucher 17 in the
 * result.
 */
package com.calnolio.summa.parser.diamant2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.parser.TestDatabase;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * The statement the master row loader builds for an Oracle data source (the detailed form) of a
 * company that loads cost units, for the cost object of a drill-down; and the drill-down of a
 * company without an HGB/IFRS code from a MariaDB data source (the ANSI form).
 */
class DiamantMasterRowLoaderTest {

	@Test
	void theDetailedStatementOfACostUnitJoinsItsCostObjectsOnTheCostUnit() throws Exception {
		// An empty code, kind "costUnit", cost centers loaded and signs kept: the cost object
		// number must be matched against the cost unit column of the kstktr table.
		String statement = detailedStatement("", "costUnit", true, false);
		assertTrue(statement.contains("kstktr.anwnummer = kd.kostentraeger"), statement);
	}

	@Test
	void theDetailedStatementWithAnHgbIfrsCodeJoinsTheCostObjectsToTheirBookings() throws Exception {
		// With "HGB" the cost object rows are joined to the bookings with the (+) outer-join
		// marker on the kd side, so bookings without cost object data are kept.
		String statement = detailedStatement("HGB", "profitCenter", true, false);
		assertTrue(statement.contains("bu.dvbuchungsnummer = kd.dvbuchungsnummer(+)"), statement);
	}

	@Test
	void theDetailedStatementOfACompanyWithoutCostCentersNamesNoCostObjects() throws Exception {
		// With loadProfitCenters="false" the alias kd must not occur at all, so the koredaten
		// table plays no part in the statement.
		String statement = detailedStatement("", "profitCenter", false, false);
		assertFalse(statement.contains("kd."), statement);
	}

	@Test
	void theDetailedStatementWithoutAnHgbIfrsCodeLeavesOutReversedDocumentsWhenSignsAreReversed() throws Exception {
		// With generalUmkehrung="true" and no code, documents whose generalumgekehrt is set are
		// filtered out.
		String statement = detailedStatement("", "profitCenter", false, true);
		assertTrue(statement.contains("be.generalumgekehrt IS NULL"), statement);
	}

	@Test
	void aCompanyWithoutAnHgbIfrsCodeListsItsBookingsOfTheAccount() throws Exception {
		try (TestDatabase db = TestDatabase.startMariaDB()) {
			// One account has the number 4400 and internal number 1 and is marked HGB. Voucher 17
			// holds a single booking, 170, on internal account 1 dated 2025-01-02, with 1000 in
			// haben. That date lies in the booking month set below.
			db.execute("CREATE TABLE buchung (dvbuchungsnummer INT, dvbelegnummer INT, dvkontonummer INT, buchungsperiode DATE,"
							+ " soll DECIMAL(19,2), haben DECIMAL(19,2), buchungskz CHAR(1), verdichtungsbu INT, sammelkonto INT, text VARCHAR(50))",
					"CREATE TABLE konto (dvkontonummer INT, kontonummer INT, bezeichnung VARCHAR(50))",
					"CREATE TABLE FiSktoRechtskreis (dvkontonummer INT, AfAArt VARCHAR(10))",
					"CREATE TABLE beleg (dvbelegnummer INT, journalnummer INT, erfassungvon VARCHAR(20), erfassungam DATE, generalumgekehrt INT)",
					"INSERT INTO konto VALUES (1, 4400, 'Umsatzerloese')", "INSERT INTO FiSktoRechtskreis VALUES (1, 'HGB')",
					"INSERT INTO beleg VALUES (17, 3, 'anna', '2025-01-10', NULL)",
					"INSERT INTO buchung VALUES (170, 17, 1, '2025-01-02', 0, 1000, 'B', NULL, NULL, 'Rechnung 17')");

			// the company as its configuration saves it, with no HGB/IFRS code
			LNElement company = new LNElement("CompanyConfig");
			company.setAttribute("name", "Werk Nord");
			company.setAttribute("idInSumma", "Werk Nord");
			company.setAttribute("idInDataSource", "ledger");
			company.setAttribute("tableName_Konto", "konto");
			company.setAttribute("tableName_Buchung", "buchung");
			company.setAttribute("tableName_Rechtskreis", "FiSktoRechtskreis");
			company.setAttribute("tableName_Beleg", "beleg");
			// Cost centers are not loaded, so no cost object table is named or created here,
			// although the profit-center data source below still gives a kind.
			company.setAttribute("loadProfitCenters", "false");
			company.addChild(new ParserJDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), "").getXMLElement("JDBCDatabaseConfig"));
			LNElement companies = new LNElement("XML");
			companies.addChild(company);
			SuSaParserAssignmentTableContext parserContext = new SuSaParserAssignmentTableContext();
			parserContext.setProperty("version", "v1");
			parserContext.setProperty("xml", XMLUtil.transformXMLElementToString(companies));

			ExternalBookingDrillerContext context = new ExternalBookingDrillerContext(null);
			context.setParserContext(parserContext);
			context.setBookingMonth(Month.create(2025, 1));
			context.setDimension(ExternalBookingDrillerContext.DIM_ACCOUNT,
					new AccountTreeDataNode(1, Name.valueOf("4400 Umsatzerloese"), null, null, null, true, URIPath.NIL));
			TechnicalConfig account = new TechnicalConfig();
			// 4400 is the kontonummer of the konto row, while buchung refers to that account only
			// through dvkontonummer 1.
			account.setAttribute("baseAccountNr", "4400");
			context.addAccountDataSource(ExternalBookingDrillerContext.DIM_ACCOUNT, "4400 Umsatzerloese", false, account);
			TechnicalConfig profitCenter = new TechnicalConfig();
			profitCenter.setAttribute(ExternalBookingDrillerContext.TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME, "Werk Nord");
			profitCenter.setAttribute("profitCenterNr", "profitCenterStandard");
			profitCenter.setAttribute("profitCenterOrCostUnit", "profitCenter");
			context.addDataSource(ExternalBookingDrillerContext.DIM_PROFIT_CENTER, "Werk Nord", profitCenter);

			DiamantJDBCExternalBookingDriller driller = new DiamantJDBCExternalBookingDriller();
			driller.setContext(context);
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			// The log is passed as the assertion message, so a missing voucher shows what the
			// driller logged.
			ExternalBookingDrillerResult result = driller.load(log, new UserAbortController(false), status -> {
			});
			assertNotNull(result.getExternalBooking("17"), log.toString());
		}
	}

	/** The statement for account 4400 and cost object 7 of the kind, January 2025, cost centers loaded or not, signs reversed or not. */
	private static String detailedStatement(String hgbIfrsCode, String kind, boolean costCenters, boolean reverseSigns) throws Exception {
		// the company as its configuration saves it
		SuSaParserAssignmentTableContext parserContext = new SuSaParserAssignmentTableContext();
		parserContext.setProperty("version", "v1");
		// The three arguments are spliced into attribute values; for example ("HGB", …, true,
		// false) gives hgbIfrsKennzeichen="HGB", loadProfitCenters="true" and
		// generalUmkehrung="false". loadCostUnits is always "true", and the empty
		// JDBCDatabaseConfig carries no connection data.
		parserContext.setProperty("xml", "<XML><CompanyConfig name=\"Werk Nord\" idInSumma=\"Werk Nord\" idInDataSource=\"fibu\""
				+ " tableName_Konto=\"konto\" tableName_KstKtr=\"kstktr\" tableName_Buchung=\"buchung\" tableName_KoreDaten=\"koredaten\""
				+ " tableName_Rechtskreis=\"FiSktoRechtskreis\" tableName_Beleg=\"beleg\" hgbIfrsKennzeichen=\"" + hgbIfrsCode
				+ "\" loadProfitCenters=\"" + costCenters + "\" loadCostUnits=\"true\" generalUmkehrung=\"" + reverseSigns + "\"><JDBCDatabaseConfig/></CompanyConfig></XML>");

		ExternalBookingDrillerContext context = new ExternalBookingDrillerContext(null);
		context.setParserContext(parserContext);
		context.setBookingMonth(Month.create(2025, 1));
		// The loader is built with a driller that already holds the context, including the booking
		// month of January 2025.
		DiamantJDBCExternalBookingDriller driller = new DiamantJDBCExternalBookingDriller();
		driller.setContext(context);
		DiamantMasterRowLoader loader = new DiamantMasterRowLoader(new UserAbortController(false), status -> {
		}, driller);
		// init reads the company "Werk Nord" from the parser context and must come before
		// createCombinationHandler.
		loader.init(parserContext, "Werk Nord");

		TechnicalConfig account = new TechnicalConfig();
		account.setAttribute("baseAccountNr", "4400");
		TechnicalConfig costObject = new TechnicalConfig();
		costObject.setAttribute("profitCenterNr", "7");
		costObject.setAttribute("profitCenterOrCostUnit", kind);
		ExternalBookingDrillerContext.DataSourceCombination combination = new ExternalBookingDrillerContext.DataSourceCombination();
		// The combination pairs account data source 4400 with cost object "7" of the given kind,
		// which decides the joins the tests look for.
		combination.setAccountDataSource(new ExternalBookingDrillerContext.AccountDataSource("4400", account, false));
		combination.setProfitCenterDataSource(new ExternalBookingDrillerContext.DataSource("7", costObject));
		// Returns the SQL text only; nothing is executed.
		return loader.createCombinationHandler(combination, null).createStatement(true);
	}
}
