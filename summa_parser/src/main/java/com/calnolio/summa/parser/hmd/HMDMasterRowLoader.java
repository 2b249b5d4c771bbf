package com.calnolio.summa.parser.hmd;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader.CombinationHandler;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder.Row;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCParserCompanyConfigMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSource;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSourceCombination;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;

import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Loads the master rows of one company's HMD data via JDBC, one report row per fetched booking
 * line, and collects them in a single report.
 */
public class HMDMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {

	/**
	 * Periods per financial year used to turn the booking month into a period range; period
	 * numbers are formatted with two digits, so this must stay below 100.
	 */
	private static final byte PERIODS_PER_YEAR = 13;
	
	/**
	 * The builder of this row loader's report.
	 */
	private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

	/**
	 * This loader's specific company configuration.
	 */
	private HMDJDBCParserCompanyConfig companyConfig;

	/**
	 * Creates a new loader for master rows using the given context information, controller and status listener.
	 * 
	 * @param context
	 *            The configuration information packed into an {@link ExternalBookingDrillerContext}.
	 * @param controller
	 *            The controller that can interrupt this loader's operation.
	 * @param listener
	 *            A listener that is updated with status information about this loader's operation.
	 */
	public HMDMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController controller, StatusListener listener) {
		super(context, controller, listener);
		// One builder per loader, shared by every combination handler, so rows of all combinations
		// end up in the same result from createResult.
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
	}

	/**
	 * Initializes this loader by looking up the company specific configuration that matches the given company name in the given SuSa parser assignment table
	 * context.
	 * 
	 * @param assignmentTableContext
	 *            The SuSa parser assignment table context to get the company configuration from.
	 * @param companyName
	 *            The name of the company to get the company specific configuration for.
	 * @throws ImportParseException
	 *             In case the parser configuration cannot be read.
	 */
	@Override
	protected void init(SuSaParserAssignmentTableContext assignmentTableContext, String companyName) throws ImportParseException {
		// Stays null if no company matches the name; getParserJDBCDatabaseConfig checks for that
		// case.
		companyConfig = (HMDJDBCParserCompanyConfig) new HMDJDBCParserConfig(assignmentTableContext).getCompanyConfigByName(companyName);
	}

	/**
	 * {@inheritDoc} This implementation gets the database configuration from this loader's company specific configuration and returns {@code null} if the
	 * loader has not been {@link #init(SuSaParserAssignmentTableContext, String) initialised} with a known company.
	 */
	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
	}

	/**
	 * Creates a handler of create statements and treatment of the rows resulting from these statements for the given combination.
	 * 
	 * @param combination
	 *            The combination inside this loader's context to create the combination handler for.
	 * @param connection
	 *            The database connection.
	 * @return The newly created combination handler.
	 * @throws ImportParseException
	 *             In case the new combination handler cannot be created.
	 */
	@Override
	protected CombinationHandler createCombinationHandler(DataSourceCombination combination, ParserJDBCConnection connection) throws ImportParseException {
		// Each combination gets its own handler, but all of them write into the shared report
		// builder.
		return new RowStatementHandler(reportBuilder, context, companyConfig, combination);
	}

	/**
	 * Creates a result object using the current state of this loader's report builder.
	 * 
	 * @return The newly created result object.
	 */
	@Override
	protected ExternalBookingDrillerResult createResult() {
		return reportBuilder.createExternalBookingDrillerResult();
	}

	/**
	 * Implementation of the {@link CombinationHandler} interface specialised for the data structures of HMD.
	 */
	private static class RowStatementHandler implements CombinationHandler {

		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

		private final ExternalBookingDrillerContext context;

		private final DataSourceCombination combination;

		private final HMDJDBCParserCompanyConfig companyConfig;
		
		private boolean balanceDrillDown;

		private boolean profitCenterStandard;

		private String companyName;

		RowStatementHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder, ExternalBookingDrillerContext context,
				HMDJDBCParserCompanyConfig companyConfig, DataSourceCombination combination) {
			this.reportBuilder = reportBuilder;
			this.context = context;
			this.companyConfig = companyConfig;
			this.combination = combination;
		}

		@Override
		public String createStatement(boolean rollUpComparison) throws ImportParseException {
			DataSource accountDataSource = combination.getAccountDataSource();
			DataSource profitCenterDataSource = combination.getProfitCenterDataSource();
			// Either a cost center number, matched against dim_6, or the marker
			// "profitCenterStandard", which selects the query without a cost center filter.
			String profitCenterNr = profitCenterDataSource.getAttributeValue("profitCenterNr");

			if ("profitCenterStandard".equals(profitCenterNr)) {
				profitCenterStandard = true;
			}
				
			// Stored in fields for handleRow, so createStatement must run before any row is
			// handled.
			balanceDrillDown = context.isBalanceDrillDown();
			companyName = companyConfig.getName();

			String baseAccountNr = accountDataSource.getAttributeValue("baseAccountNr");

			String alias = " ";
			String accountTableName = companyConfig.getAccountTableName();
			String costCenterTableName = companyConfig.getCostCenterTableName();

			// Converts the booking month into the range of fiscal periods to query, based on the
			// company's first month of the financial year.
			BookingPeriodRange range = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(), companyConfig.getFirstMonthOfFinancialYear(),
					PERIODS_PER_YEAR);
			BookingPeriod firstBookingPeriod = range.getFirstBookingPeriod();
			BookingPeriod lastBookingPeriod = range.getLastBookingPeriod();
			String query;
			// The "000" prefix and the last two characters give a fixed-width period, so string
			// comparisons on period follow the numeric order; fiscal year 2023 and period 5 give
			// "202305".
			String firstPeriod = firstBookingPeriod.getFiscalYear() + FormatUtil.right("000" + firstBookingPeriod.getPeriod(), 2);
			String  lastPeriod = lastBookingPeriod.getFiscalYear() + FormatUtil.right("000" + lastBookingPeriod.getPeriod(), 2);

			// The standard variant neither filters on nor joins the cost center, so it has no
			// LN_KOSTENSTELLE or LN_KST_BEZ column.
			if (profitCenterStandard) 
				query = "SELECT %1.voucher_no AS LN_BELEG, %1.voucher_date AS LN_BELEGDATUM, %1.account AS LN_KONTONR, %1.amount AS LN_SOLL, %1.user_id AS LN_ERFASSER, %1.description AS LN_BUCHUNGSTEXT, %2.description AS LN_KONTOBEZ"
						+ " FROM %1, %2"
						+ " WHERE %1.client = '" + escapeSqlLiteral(companyConfig.getIdInDataSource()) + "' AND %1.account = '" + escapeSqlLiteral(baseAccountNr) + "'"
						+ " AND %1.period >= '" + firstPeriod + "' AND %1.period <= '" + lastPeriod + "'"
						+ " AND %1.account = %2.account  AND %1.client  = %2.client "
						+ " AND %2.period_from <= " + lastPeriod + " AND %2.period_to >= " + firstPeriod;
			else 
				query = "SELECT %1.voucher_no AS LN_BELEG, %1.voucher_date AS LN_BELEGDATUM, %1.account AS LN_KONTONR, %1.dim_6 AS LN_KOSTENSTELLE, %1.amount AS LN_SOLL, %1.user_id AS LN_ERFASSER, %1.description AS LN_BUCHUNGSTEXT, %2.description AS LN_KONTOBEZ, %3.description AS LN_KST_BEZ "
						+ " FROM %1, %2, %3"
						+ " WHERE %1.client = '" + escapeSqlLiteral(companyConfig.getIdInDataSource()) + "' AND %1.account = '" + escapeSqlLiteral(baseAccountNr) + "' AND %1.dim_6 = '" + escapeSqlLiteral(profitCenterNr) + "'"
						+ " AND %1.period >= '" + firstPeriod + "' AND %1.period <= '" + lastPeriod + "'"
						+ " AND %1.account = %2.account  AND %1.client  = %2.client "
						+ " AND %2.period_from <= " + lastPeriod + " AND %2.period_to >= " + firstPeriod
						+ " AND %3.dim_value = %1.dim_6 AND %3.client = %1.client";// dim_6 = cost center
			
			
			// Placeholders are substituted after both variants are built; the table names from the
			// company configuration are inserted unescaped.
			query = StringUtil.replace(query, "%1", alias);
			query = StringUtil.replace(query, "%2", accountTableName);
			query = StringUtil.replace(query, "%3", costCenterTableName);
			return query;
		}

		/**
		 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
		 */
		private static String escapeSqlLiteral(String value) {
			// A null value is returned as null.
			return value == null ? null : value.replace("'", "''");
		}

		@Override
		public boolean handleRow(JDBCResultSet result) throws SQLException {
			Row row = (Row) reportBuilder.addRow(result.getString("LN_BELEG"));
			row.setBeleg(XMLUtil.enhanceName(result.getString("LN_BELEG")));
			row.setBelegDatum(result.getDay("LN_BELEGDATUM"));
			row.setFibuAccountName(XMLUtil.enhanceName(result.getString("LN_KONTONR")));
			row.setFibuAccountDescription(XMLUtil.enhanceName(result.getString("LN_KONTOBEZ")));
			row.setBookingText(XMLUtil.enhanceName(result.getString("LN_BUCHUNGSTEXT")));
			row.setCreator(result.getString("LN_ERFASSER"));
			// The sign is flipped when the account dimension's view value is inverted.
			double value = result.getDouble("LN_SOLL");
			if (BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account"))) {
				value *= -1;
			}
			row.setValue(value);
			
			// add columns for Cost Center drill down
			if(!balanceDrillDown && !profitCenterStandard) {
				row.setProfitCenterName(XMLUtil.enhanceName(result.getString("LN_KOSTENSTELLE")));
				row.setProfitCenterDescription(XMLUtil.enhanceName(result.getString("LN_KST_BEZ")));
			}
			
			// Each row carries the company name as a property that is not shown in the view.
			row.addNonViewProperty("companyName", companyName,0);
			
			return false;
		}
	}

}
