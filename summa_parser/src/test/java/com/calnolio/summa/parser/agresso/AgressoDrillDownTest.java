/*
 * Drives the driller of this package against real tables in a fresh MariaDB instance. The context
 * is set up the way a saved company configuration and a clicked value would set it. The test
 * creates the transaction and account tables, then embeds the started database's JDBC settings in
 * the company XML that the parser context carries. Next it fills the drill-down context with the
 * parser id, month, displayed value and the account and profit-center data sources. Finally it
 * calls load and then loadExternalBookingDetails, in that order, and reads the debit and credit
 * columns of the voucher's table.
 */
package com.calnolio.summa.parser.agresso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.parser.TestDatabase;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * The drill-down of the Agresso connection from a value of account 1200 in January 2025 to the
 * lines of its voucher 17, read from the transaction table in MariaDB.
 */
class AgressoDrillDownTest {

	@Test
	void theVouchersDebitLineIsShownAsSollAndItsCreditLineAsHaben() throws Exception {
		try (TestDatabase db = TestDatabase.startMariaDB()) {
			// Voucher 17 of client AB has two lines in period 202501: +1000 on 1200 and −1000 on
			// 0400, which balance to zero. Both accounts have the range 0 to 209912, which
			// contains that period.
			db.execute("CREATE TABLE agltransact (client VARCHAR(2), voucher_no VARCHAR(15), voucher_date DATE, account VARCHAR(25),"
							+ " dim_6 VARCHAR(25), amount DECIMAL(19,2), user_id VARCHAR(25), description VARCHAR(50), period INT)",
					"CREATE TABLE aglaccounts (client VARCHAR(2), account VARCHAR(25), description VARCHAR(50), period_from INT, period_to INT)",
					"INSERT INTO aglaccounts VALUES ('AB', '1200', 'Bank', 0, 209912), ('AB', '0400', 'Umsatzerloese', 0, 209912)",
					"INSERT INTO agltransact VALUES ('AB', '17', '2025-01-10', '1200', NULL, 1000, 'anna', 'Rechnung 17', 202501),"
							+ " ('AB', '17', '2025-01-10', '0400', NULL, -1000, 'anna', 'Rechnung 17', 202501)");

			// the company as its configuration saves it
			LNElement company = new LNElement("CompanyConfig");
			company.setAttribute("name", "Werk Nord");
			company.setAttribute("idInSumma", "Werk Nord");
			// idInDataSource matches the client column "AB" of both tables, and idInSumma matches
			// the company name that the profit-center data source names below.
			company.setAttribute("idInDataSource", "AB");
			company.setAttribute("tableName_SachkontenStamm", "aglaccounts");
			company.setAttribute("tableName_KostenstellenStamm", "agldescription");
			company.setAttribute("tableName_Einzeltransaktionen", "agltransact");
			// The JDBC settings come from the started server, with an empty password, and are
			// nested inside the company element.
			company.addChild(new ParserJDBCDatabaseConfig(db.getDriver(), db.getUrl(), db.getUser(), "").getXMLElement("JDBCDatabaseConfig"));
			LNElement companies = new LNElement("XML");
			companies.addChild(company);
			SuSaParserAssignmentTableContext parserContext = new SuSaParserAssignmentTableContext();
			parserContext.setProperty("version", "v1");
			// The company list is stored as an XML string under "xml" next to version "v1"; this
			// string is the only way the driller learns the tables and the database.
			parserContext.setProperty("xml", XMLUtil.transformXMLElementToString(companies));

			ExternalBookingDrillerContext context = new ExternalBookingDrillerContext(null);
			context.setParserContext(parserContext);
			context.setParserID(SuSaParserMetaInfo.AGRESSO_JDBC_PARSER_META_INFO.getID());
			context.setBookingMonth(Month.create(2025, 1));
			// 1000 is the amount of the 1200 line, the value the drill-down starts from.
			context.setDisplayedValue(1000);
			context.setDimension(ExternalBookingDrillerContext.DIM_ACCOUNT,
					new AccountTreeDataNode(1, Name.valueOf("1200 Bank"), null, null, null, true, URIPath.NIL));
			TechnicalConfig account = new TechnicalConfig();
			// baseAccountNr 1200 limits the search to the account column value of the bank line.
			account.setAttribute("baseAccountNr", "1200");
			context.addAccountDataSource(ExternalBookingDrillerContext.DIM_ACCOUNT, "1200 Bank", false, account);
			TechnicalConfig profitCenter = new TechnicalConfig();
			// The company name ties this data source to the CompanyConfig whose idInSumma is the
			// same string.
			profitCenter.setAttribute(ExternalBookingDrillerContext.TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME, "Werk Nord");
			profitCenter.setAttribute("profitCenterNr", "profitCenterStandard");
			context.addDataSource(ExternalBookingDrillerContext.DIM_PROFIT_CENTER, "Werk Nord", profitCenter);

			AgressoExternalBookingDriller driller = new AgressoExternalBookingDriller();
			driller.setContext(context);
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			// The status callback is ignored and the abort controller never aborts, so load runs
			// to the end.
			ExternalBookingDrillerResult result = driller.load(log, new UserAbortController(false), status -> {
			});
			// The voucher is found by its voucher_no; its line table is only filled by the second
			// call, loadExternalBookingDetails.
			ExternalBooking voucher = result.getExternalBooking("17");
			driller.loadExternalBookingDetails(log, voucher, new UserAbortController(false));

			SimpleTableReport lines = voucher.getTable();
			// The headers are turned into strings so that each column can be found by name with
			// indexOf.
			List<String> headers = lines.getColumnHeaders().stream().map(String::valueOf).toList();
			// line 1 (1200, amount 1000) in Soll only, line 2 (0400, amount -1000) in Haben only
			SimpleTableReport.Row bank = lines.getRow("0");
			SimpleTableReport.Row revenue = lines.getRow("1");
			assertEquals("1200", String.valueOf(bank.getValue(headers.indexOf("Konto"))), log.toString());
			assertNotNull(bank.getValue(headers.indexOf("Soll")));
			assertNull(bank.getValue(headers.indexOf("Haben")));
			assertNull(revenue.getValue(headers.indexOf("Soll")));
			assertNotNull(revenue.getValue(headers.indexOf("Haben")));
		}
	}
}
