package com.calnolio.summa.parser.diamant2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;

/**
 * The statement the master row loader builds for an Oracle data source (the detailed form) of a
 * company that loads cost units, for the cost object of a drill-down.
 */
class DiamantMasterRowLoaderTest {

	@Test
	void theDetailedStatementOfACostUnitJoinsItsCostObjectsOnTheCostUnit() throws Exception {
		String statement = detailedStatement("", "costUnit", true);
		assertTrue(statement.contains("kstktr.anwnummer = kd.kostentraeger"), statement);
	}

	@Test
	void theDetailedStatementWithAnHgbIfrsCodeJoinsTheCostObjectsToTheirBookings() throws Exception {
		String statement = detailedStatement("HGB", "profitCenter", true);
		assertTrue(statement.contains("bu.dvbuchungsnummer = kd.dvbuchungsnummer(+)"), statement);
	}

	@Test
	void theDetailedStatementOfACompanyWithoutCostCentersNamesNoCostObjects() throws Exception {
		String statement = detailedStatement("", "profitCenter", false);
		assertFalse(statement.contains("kd."), statement);
	}

	/** The statement for account 4400 and cost object 7 of the kind, January 2025, cost centers loaded or not. */
	private static String detailedStatement(String hgbIfrsCode, String kind, boolean costCenters) throws Exception {
		// the company as its configuration saves it
		SuSaParserAssignmentTableContext parserContext = new SuSaParserAssignmentTableContext();
		parserContext.setProperty("version", "v1");
		parserContext.setProperty("xml", "<XML><CompanyConfig name=\"Werk Nord\" idInSumma=\"Werk Nord\" idInDataSource=\"fibu\""
				+ " tableName_Konto=\"konto\" tableName_KstKtr=\"kstktr\" tableName_Buchung=\"buchung\" tableName_KoreDaten=\"koredaten\""
				+ " tableName_Rechtskreis=\"FiSktoRechtskreis\" tableName_Beleg=\"beleg\" hgbIfrsKennzeichen=\"" + hgbIfrsCode
				+ "\" loadProfitCenters=\"" + costCenters + "\" loadCostUnits=\"true\"><JDBCDatabaseConfig/></CompanyConfig></XML>");

		ExternalBookingDrillerContext context = new ExternalBookingDrillerContext(null);
		context.setParserContext(parserContext);
		context.setBookingMonth(Month.create(2025, 1));
		DiamantJDBCExternalBookingDriller driller = new DiamantJDBCExternalBookingDriller();
		driller.setContext(context);
		DiamantMasterRowLoader loader = new DiamantMasterRowLoader(new UserAbortController(false), status -> {
		}, driller);
		loader.init(parserContext, "Werk Nord");

		TechnicalConfig account = new TechnicalConfig();
		account.setAttribute("baseAccountNr", "4400");
		TechnicalConfig costObject = new TechnicalConfig();
		costObject.setAttribute("profitCenterNr", "7");
		costObject.setAttribute("profitCenterOrCostUnit", kind);
		ExternalBookingDrillerContext.DataSourceCombination combination = new ExternalBookingDrillerContext.DataSourceCombination();
		combination.setAccountDataSource(new ExternalBookingDrillerContext.AccountDataSource("4400", account, false));
		combination.setProfitCenterDataSource(new ExternalBookingDrillerContext.DataSource("7", costObject));
		return loader.createCombinationHandler(combination, null).createStatement(true);
	}
}
