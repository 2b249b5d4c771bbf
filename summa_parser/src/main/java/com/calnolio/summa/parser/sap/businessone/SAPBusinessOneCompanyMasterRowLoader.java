/*
 * Lists the journal lines of one company for a booking drill-down. init looks up the company
 * config for the assigned company ID. That config supplies the database settings and is passed,
 * with one report builder shared by the loader, to a MasterCombinationHandler for each data-source
 * combination. The handler builds a query for one account and one profit center within the
 * context's booking month, and turns each result row into a report row. createResult then builds
 * the result from that same builder, so init must run before a handler is created, because
 * companyConfig stays null until then.
 */
package com.calnolio.summa.parser.sap.businessone;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCParserCompanyConfigMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;

import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

public class SAPBusinessOneCompanyMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {
	/**
	 * Created once per loader and passed to every handler, so rows from all combinations collect
	 * in the one result that createResult returns.
	 */
	private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
	private SAPBusinessOneJDBCParserCompanyConfig companyConfig;

	public SAPBusinessOneCompanyMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController abortController,
			StatusListener statusListener) {
		super(context, abortController, statusListener);
		this.reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext parserContext, String assignedCompanyID) {
		SAPBusinessOneJDBCParserConfig parserConfig = new SAPBusinessOneJDBCParserConfig(parserContext);
		// The cast relies on this parser config only creating
		// SAPBusinessOneJDBCParserCompanyConfig instances, which both createCompanyConfig and
		// handleLegacy do.
		companyConfig = (SAPBusinessOneJDBCParserCompanyConfig) parserConfig.getCompanyConfigByName(assignedCompanyID);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Gives null before init has run or when no company config matched the assigned ID.
		return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createCombinationHandler(
			ExternalBookingDrillerContext.DataSourceCombination combination,
			ParserJDBCConnection connection) throws ImportParseException {
		// Each handler gets the loader's shared report builder and the company config that init
		// resolved.
		return new MasterCombinationHandler(combination, context, reportBuilder, companyConfig);
	}

	@Override
	protected ExternalBookingDrillerResult createResult() {
		return reportBuilder.createExternalBookingDrillerResult();
	}

	private static class MasterCombinationHandler implements AbstractRowLoader.CombinationHandler {
		private final ExternalBookingDrillerContext context;
		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
		private final SAPBusinessOneJDBCParserCompanyConfig companyConfig;
		private final ExternalBookingDrillerContext.DataSourceCombination combination;

		@Override
		public String createStatement(boolean filterRows) throws ImportParseException {
			String journalLinesTableName = companyConfig.getJournalLinesTableName();
			String accountTableName = companyConfig.getAccountTableName();
			String journalMemosTableName = companyConfig.getJournalMemosTableName();
			// The account and profit center numbers come from the technical config attributes of
			// the combination's data sources, not from the company config.
			String baseAccountNr = combination.getAccountDataSource().getTechnicalConfig()
					.getAttribute("baseAccountNr");
			String profitCenterNr = combination.getProfitCenterDataSource().getTechnicalConfig()
					.getAttribute("profitCenterNr");
			String columnNameDebit;
			// Either column is aliased to Debit and Credit in the query, so handleRow reads the
			// same names whatever useSystemCurrency is; with the flag set, SYSDEB is selected AS
			// Debit.
			columnNameDebit = companyConfig.isUseSystemCurrency() ? "SYSDEB" : "DEBIT";
			String columnNameCredit;
			columnNameCredit = companyConfig.isUseSystemCurrency() ? "SYSCRED" : "CREDIT";
			// @formatter:off
			String query = "SELECT \n"
					+ "T0.TransId,\n"
					+ "T0.Line_ID,\n"
					+ "T0.Account,\n"
					+ "T0.LineMemo,\n"
					+ "T1.CreateDate,\n"
					+ "T1.AcctName,\n"
					+ "T0." + columnNameDebit + " AS Debit,\n"
					+ "T0." + columnNameCredit + " AS Credit,\n"
					+ "T0.RefDate,\n"
					+ "T4.Memo,\n"
					+ "T0.ProfitCode\n"
					+ "FROM " + journalLinesTableName + " T0\n"
					+ "INNER JOIN " + accountTableName + " T1 ON T0.Account = T1.AcctCode\n"
					+ "INNER JOIN " + journalMemosTableName + " T4 ON T0.TransId = T4.TransId\n"
					+ "WHERE T0.RefDate >= " + context.getBookingMonth().getFirstDay().getJDBCDate() + "\n"
					+ "AND T0.RefDate <= " + context.getBookingMonth().getLastDay().getJDBCDate() + "\n"
					+ "AND T0.Account = '" + escapeSqlLiteral(baseAccountNr) + "'"
					+ profitCenterCondition(profitCenterNr) + "\n"
					+ "ORDER BY T0.TransId, T0.RefDate";
			// @formatter:on
			return query;
		}

		public MasterCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination,
				ExternalBookingDrillerContext context,
				ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
				SAPBusinessOneJDBCParserCompanyConfig companyConfig) {
			this.combination = combination;
			this.context = context;
			this.reportBuilder = reportBuilder;
			this.companyConfig = companyConfig;
		}

		/**
		 * Builds the profit center filter that is appended after the account condition. Empty,
		 * null or "profitCenterStandard" matches lines with no profit code, either empty or NULL.
		 * Any other value must match exactly, so "200" gives AND T0.ProfitCode = '200'. The
		 * leading newline puts the filter on its own line of the query.
		 */
		private String profitCenterCondition(String profitCenterNr) {
			if (StringUtil.isEmpty(profitCenterNr) || profitCenterNr.equals("profitCenterStandard")) {
				return "\nAND (T0.ProfitCode = '' OR T0.ProfitCode IS NULL)";
			} else {
				return "\nAND T0.ProfitCode = '" + escapeSqlLiteral(profitCenterNr) + "'";
			}
		}

		// doubles single quotes so the value stays inside its SQL string literal
		private static String escapeSqlLiteral(String value) {
			return value == null ? null : value.replace("'", "''");
		}

		@Override
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			// Each row is keyed by the transaction ID, and the same ID is stored again as the
			// Beleg below.
			ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder
					.addRow(resultSet.getString("TransId"));
			row.setBelegDatum(resultSet.getDay("RefDate"));
			row.setFibuAccountName(resultSet.getString("Account"));
			row.setFibuAccountDescription(resultSet.getString("AcctName"));
			// The net value is debit minus credit, and it is negated when the account dimension
			// calls for an inverted view; for example, debit 100 and credit 30 give 70, or -70
			// when inverted.
			double value = resultSet.getDouble("Debit") - resultSet.getDouble("Credit");
			if (BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account"))) {
				value *= -1;
			}
			// Values that MathUtil.isZero counts as zero are stored as exactly 0, so a small
			// rounding residue from the subtraction, or the -0.0 that negating zero gives, never
			// shows as a value.
			if (MathUtil.isZero(value)) {
				value = 0;
			}
			row.setValue(value);
			row.setBeleg(resultSet.getString("TransId"));
			row.setProfitCenterName(resultSet.getString("ProfitCode"));
			row.setBookingText(resultSet.getString("LineMemo"));
			row.setEntryCreationDate(resultSet.getDay("CreateDate"));
			// companyName is attached as a non-view property, so each row carries the configured
			// company name.
			row.addNonViewProperty("companyName", companyConfig.getName(), 0);

			return false;
		}
	}

}
