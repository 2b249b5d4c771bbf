/*
 * Loads the line items of one Profid document for the detail view of an external booking
 * drill-down. init builds the parser config and picks the company config by the data source name.
 * createDetailCombinationHandler then gives that config, the report builder and the document
 * number to a handler. The handler builds the SQL and turns each result row into a report row.
 * init must run first, because the company config is set only there.
 */
package com.calnolio.summa.parser.profid;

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

import java.math.BigDecimal;
import java.sql.SQLException;

import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

public class ProfidDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

	ProfidDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController controller) {
		super(context, controller);
	}

	/**
	 * Null until init runs. getCompanyIDInSumma tolerates that, but getParserJDBCDatabaseConfig
	 * would throw a NullPointerException.
	 */
	private ProfidCompanyConfig companyConfig;
	
	@Override
	protected void init(SuSaParserAssignmentTableContext assignmentParserContext, String dataSource) throws ImportParseException {
		ProfidParserConfig parserConfig = new ProfidParserConfig(assignmentParserContext);
		this.companyConfig = (ProfidCompanyConfig) parserConfig.getCompanyConfigByName(dataSource);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return this.companyConfig.getDatabaseConfig();
	}


	@Override
	protected String getCompanyIDInSumma() {
		// Returns an empty string instead of throwing when no company config has been set.
		return this.companyConfig != null ? this.companyConfig.getIdInSumma(): "";
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object belegNumber, ParserJDBCConnection conn) throws ImportParseException {
		// The document number must arrive as a String, because the cast throws a
		// ClassCastException for any other type. The builder passed here comes from the
		// superclass.
		return new DetailCombinationHandler(builder, this.companyConfig, (String) belegNumber);
	}

	private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {
        private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
        private ProfidCompanyConfig companyConfig;
        /**
         * Gives each added row a sequential key, starting at 0 for the first result row.
         */
        private int rowCounter = 0;
        private String belegNumber;
        
        DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder, ProfidCompanyConfig companyConfig, String belegNumber) {
        	this.reportBuilder = reportBuilder;
        	this.companyConfig = companyConfig;
        	this.belegNumber = belegNumber;
        }
        
		public String createStatement(boolean useBI) throws ImportParseException {
			String tableName1 = this.companyConfig.getSachkontenbewegungenTableName();
			String tableName2 = this.companyConfig.getSachkontenTableName();
			String tableName3 = this.companyConfig.getKostenstellenTableName();
			// Postings (%1) are joined with the account master (%2) on company and account. Cost
			// centers (%3) are left-joined, so a posting whose cost center has no match in %3 is
			// kept with a null description. Rows are filtered to this company, the given document
			// number and FTRSAR = '1'.
			String stmt = "SELECT %1.FTRKTO AS LN_KONTONR, %2.FSABEZ AS LN_KONTOBEZ, %1.FTRKST AS LN_KOSTENSTELLE, %3.S3BEZ  AS LN_KST_BEZ, %1.FTRBTS AS LN_SOLL, %1.FTRBTH AS LN_HABEN, %1.FTRTEX AS LN_BUCHUNGSTEXT FROM %2, %1 \n"
				+ "LEFT JOIN %3 \n"
				+ "  ON %3.S3KOA = %1.FTRKST  AND %3.S3FAWK = " + ProfidJDBCParser.formatCompanyKey(this.companyConfig.getIdInDataSource()) + " " 
				+ "WHERE %1.FTRFIR = '"
					+ this.companyConfig.getIdInDataSource()
					+ "' " 
					+ " AND %1.FTRBEL = " + toNumericLiteral(this.belegNumber)
					+ " AND (FTRSAR = '1' )"
					+ " AND %1.FTRFIR = %2.FSAFIR " 
					+ " AND %1.FTRKTO = %2.FSAKTO";
			
			// The placeholders are replaced after the whole string is built, so every column
			// qualifier uses the same configured table name as the FROM clause.
			stmt = StringUtil.replace(stmt, "%1", tableName1);
			stmt = StringUtil.replace(stmt, "%2", tableName2);
			stmt = StringUtil.replace(stmt, "%3", tableName3);

			return stmt;
		}

		// renders the beleg number as a plain numeric SQL literal
		private static String toNumericLiteral(String s) {
			// Trims the value and drops the exponent form: " 00123 " gives "123", and "1.50E+2"
			// gives "150". A non-numeric string throws a NumberFormatException, and null throws a
			// NullPointerException, before any SQL is run.
			return new BigDecimal(s.trim()).toPlainString();
		}

		public boolean handleRow(JDBCResultSet rs) throws SQLException {
			// The post-increment makes the first row's key 0 and the next row's key 1.
			ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) this.reportBuilder.addRow(rowCounter++);
			row.setFibuAccountName(XMLUtil.enhanceName(rs.getString("LN_KONTONR")));
			row.setFibuAccountDescrption(XMLUtil.enhanceName(rs.getString("LN_KONTOBEZ")));
			row.setSollValue(rs.getDouble("LN_SOLL"));
			row.setHabenValue(rs.getDouble("LN_HABEN"));
			row.setProfitCenter(XMLUtil.enhanceName(rs.getString("LN_KOSTENSTELLE")));
			row.setProfitCenterDescrption(XMLUtil.enhanceName(rs.getString("LN_KST_BEZ")));
			row.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));
			
			return false;
		}
	}
}
