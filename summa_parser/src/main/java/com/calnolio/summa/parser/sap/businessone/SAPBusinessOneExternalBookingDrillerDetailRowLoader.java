/*
 * Lists every journal line of one transaction for the detail view of the drill-down. init resolves
 * the company config by the assigned company ID. createDetailCombinationHandler takes the
 * transaction ID from extraParam and builds a handler that writes into the base class's builder.
 * The handler's query joins journal lines to the account table. It reads debit, credit, account,
 * account name, profit code and line memo. Each result row is appended under a running index.
 */
package com.calnolio.summa.parser.sap.businessone;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

public class SAPBusinessOneExternalBookingDrillerDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {
	/**
	 * Stays null until init runs.
	 */
	private SAPBusinessOneJDBCParserCompanyConfig companyConfig;

	protected SAPBusinessOneExternalBookingDrillerDetailRowLoader(ExternalBookingDrillerContext context,
			UserAbortController abortController) {
		super(context, abortController);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// companyConfig is read without a null check, so init must have set it before this is
		// called.
		return companyConfig.getDatabaseConfig();
	}

	@Override
	protected String getCompanyIDInSumma() {
		// Gives an empty string instead of null when init has not run or found no config.
		return companyConfig != null ? companyConfig.getIdInSumma() : "";
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext parserContext, String assignedCompanyID)
			throws ImportParseException {
		SAPBusinessOneJDBCParserConfig parserConfig = new SAPBusinessOneJDBCParserConfig(parserContext);
		this.companyConfig = (SAPBusinessOneJDBCParserCompanyConfig) parserConfig
				.getCompanyConfigByName(assignedCompanyID);
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object extraParam,
			ParserJDBCConnection connection) throws ImportParseException {
		// extraParam must be the transaction ID as a String, otherwise the cast throws
		// ClassCastException.
		return new DetailCombinationHandler(builder, companyConfig, (String) extraParam);
	}

	private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {
		private final ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
		private final SAPBusinessOneJDBCParserCompanyConfig companyConfig;
		private final String transID;
		/**
		 * A new handler is created for each call to createDetailCombinationHandler, so the
		 * numbering restarts at 0 for each transaction.
		 */
		private int rowIndex = 0;

		public DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder,
				SAPBusinessOneJDBCParserCompanyConfig companyConfig, String transID) {
			this.reportBuilder = reportBuilder;
			this.companyConfig = companyConfig;
			this.transID = transID;
		}

		@Override
		public String createStatement(boolean dummyParam) throws ImportParseException {
			String debitColumnName;
			debitColumnName = companyConfig.isUseSystemCurrency() ? "SYSDEB" : "DEBIT";
			String creditColumnName;
			creditColumnName = companyConfig.isUseSystemCurrency() ? "SYSCRED" : "CREDIT";
			// @formatter:off
			String query = "SELECT\n"
					+ "T0." + debitColumnName + " AS Debit,\n"
					+ "T0." + creditColumnName + " AS Credit,\n"
					+ "T0.Account,\n"
					+ "T1.AcctName,\n"
					+ "T0.ProfitCode,\n"
					+ "T0.LineMemo\n"
					+ "FROM " + companyConfig.getJournalLinesTableName() + " T0 \n"
					+ "INNER JOIN " + companyConfig.getAccountTableName() + " T1 ON T0.Account = T1.AcctCode\n"
					+ "WHERE T0.TransID = '" + escapeSqlLiteral(transID) + "'";
			// @formatter:on
			return query;
		}

		// doubles single quotes so the value stays inside its SQL string literal
		private static String escapeSqlLiteral(String value) {
			return value == null ? null : value.replace("'", "''");
		}

		@Override
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			// Post-increment keys the first row 0 and the second 1.
			ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowIndex++);
			// Debit and credit are stored separately, without the netting and inversion that the
			// master rows get.
			row.setSollValue(resultSet.getDouble("Debit"));
			row.setHabenValue(resultSet.getDouble("Credit"));
			row.setFibuAccountName(resultSet.getString("Account"));
			row.setFibuAccountDescrption(resultSet.getString("AcctName"));
			row.setProfitCenter(resultSet.getString("ProfitCode"));
			row.setBookingText(resultSet.getString("LineMemo"));
			return false;
		}
	}

}
