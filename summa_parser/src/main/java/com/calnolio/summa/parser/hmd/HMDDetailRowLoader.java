/*
 * Loads the lines of one HMD voucher for the detail drill-down. init reads the parser
 * configuration from the context and keeps the company config that matches the given name. The
 * database config and company ID are then read from it, falling back to null and an empty string
 * when no company matched. The inner handler builds a query filtered by the company's ID in the
 * data source and by the voucher number. It adds one builder row per result row.
 */
package com.calnolio.summa.parser.hmd;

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

import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * ExternalBookingDrillerDetailRowLoader for HMD databases.
 */
public class HMDDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

	/**
	 * Set by init. It is null when no company config matched the name, which the base class turns
	 * into the missing-connection error.
	 */
	private HMDJDBCParserCompanyConfig companyConfig;
	
	HMDDetailRowLoader(ExternalBookingDrillerContext drillerContext,
			UserAbortController userAbortController) {
		super(drillerContext, userAbortController);
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext saParserContext, String companyName) throws ImportParseException {
		HMDJDBCParserConfig config = new HMDJDBCParserConfig(saParserContext);
		// The cast relies on HMDJDBCParserConfig.createCompanyConfig, which builds
		// HMDJDBCParserCompanyConfig objects.
		this.companyConfig = (HMDJDBCParserCompanyConfig) config.getCompanyConfigByName(companyName);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return this.companyConfig != null ? this.companyConfig.getDatabaseConfig() : null;
	}

	@Override
	protected String getCompanyIDInSumma() {
		// Returns an empty string rather than null, since the value goes straight to the builder
		// as the company name.
		return this.companyConfig != null ? this.companyConfig.getIdInSumma() : "";
	}

	
	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object id, ParserJDBCConnection connection)
			throws ImportParseException {
		// The booking ID is cast to String and used as the voucher number. The rows go into the
		// same builder the base class reads in createResult.
		return new HMDDetailRowLoader.DetailCombinationHandler(this.builder, this.companyConfig, (String)id);
	}

	private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {
		
		private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
		private HMDJDBCParserCompanyConfig companyConfig;
		/**
		 * Builder row index, incremented per row, so rows get 0, 1, 2 and so on.
		 */
		private int rowIndex = 0;
		private String voucherNo;

		DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder,
				HMDJDBCParserCompanyConfig companyConfig, String voucherNo) {
			this.reportBuilder = reportBuilder;
			this.companyConfig = companyConfig;
			this.voucherNo = voucherNo;
		}

		@Override
		public String createStatement(boolean oracle) throws ImportParseException {
			String sql =
				"SELECT %1.voucher_no AS LN_BELEG, %1.voucher_date AS LN_BELEGDATUM, %1.account AS LN_KONTONR, %1.dim_6 AS LN_KOSTENSTELLE, %1.amount AS LN_SOLL, %1.description AS LN_BUCHUNGSTEXT FROM %1  WHERE %1.client = '"
					+ escapeLiteral(this.companyConfig.getIdInDataSource()) + "' AND %1.voucher_no = '" + escapeLiteral(this.voucherNo) + "'";
			// Every %1 placeholder is replaced with an empty string before the statement is
			// returned. The oracle flag is not used.
			return StringUtil.replace(sql, "%1", "");
		}

		// Doubles single quotes so the value cannot leave its SQL string literal.
		private static String escapeLiteral(Object value) {
			return value == null ? null : value.toString().replace("'", "''");
		}

		@Override
		public boolean handleRow(JDBCResultSet rs) throws SQLException {
			// Post-increment puts the first row at index 0 and advances the index for the next
			// call.
			ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(this.rowIndex++);
			// Of the selected columns, only account, cost center, amount and text are read into
			// the row.
			row.setFibuAccountName(XMLUtil.enhanceName(rs.getString("LN_KONTONR")));
			// The sign picks the side. An amount of -120.5 becomes a Haben value of 120.5, while
			// 120.5 or 0 goes to Soll unchanged.
			double value = rs.getDouble("LN_SOLL");
			if (value < 0)
				row.setHabenValue(-value);
			else
				row.setSollValue(value);
			row.setProfitCenter(XMLUtil.enhanceName(rs.getString("LN_KOSTENSTELLE")));
			row.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));
			return false;
		}
	}

}
