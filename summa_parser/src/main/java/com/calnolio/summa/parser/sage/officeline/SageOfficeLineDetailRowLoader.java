/*
 * Builds the drill-down detail table for one booking transaction number. init picks the company
 * configuration by parser ID and stores it in a field. getParserJDBCDatabaseConfig and
 * createDetailCombinationHandler both read that field, so init must run before them. The handler
 * builds one SQL query for the transaction and turns each result row into a report row.
 */
package com.calnolio.summa.parser.sage.officeline;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Lädt die Detailzeilen für den Drill-Down von Sage Office Line.
 */
class SageOfficeLineDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

	/**
	 * Set only by init and null until then; getCompanyIDInSumma maps the unset state to an empty
	 * ID.
	 */
	private OfficeLineCompanyConfig companyConfig;

	/**
	 * 
	 * @param drillerContext ExternalBookingDrillerContext der aktuelle Kontext bei Erstellung des Drilldowns
	 * @param userAbortController Controller für den Abbruch durch den Benutzer
	 */
	protected SageOfficeLineDetailRowLoader(ExternalBookingDrillerContext drillerContext, UserAbortController userAbortController) {
		super(drillerContext, userAbortController);
	}
	
	@Override	
	protected void init(SuSaParserAssignmentTableContext parserAssignmentTableContext, String companyConfigName) throws ImportParseException {
		// companyConfig loading
		if(context.getParserID() == SuSaParserMetaInfo.SAGE_OFFICE_LINE_PREMIUM_JDBC_PARSER_META_INFO.getID()){
			companyConfig = (OfficeLineCompanyConfig)new SageOfficeLinePremiumParserConfig(parserAssignmentTableContext).getCompanyConfigByName(companyConfigName);
			return;
		}
		if(context.getParserID() == SuSaParserMetaInfo.SAGE_OFFICE_LINE_STANDARD_JDBC_PARSER_META_INFO.getID()){
			companyConfig = (OfficeLineCompanyConfig)new OfficeLineParserConfig(parserAssignmentTableContext).getCompanyConfigByName(companyConfigName);
			return;
		}
		// Any other parser ID means the import converter does not fit this drill-down, so loading
		// stops here rather than leaving the config unset.
		throw new ImportParseException(UIText.DE("Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));			
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Requires init to have set companyConfig; the shown code has no null check here, unlike
		// getCompanyIDInSumma.
		return companyConfig.getDatabaseConfig();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getCompanyIDInSumma(){		
		return companyConfig != null ? companyConfig.getIdInSumma() : "";		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object tan, ParserJDBCConnection connection) throws ImportParseException {
		// The transaction number arrives as Object and is cast to String, so callers must pass a
		// String. The handler shares the builder and config of this loader.
		return new DetailCombinationHandler(builder, companyConfig, (String)tan);
	}
	

	private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {
		private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
		private OfficeLineCompanyConfig companyConfig;		
		/**
		 * A running 0-based index for report rows, advanced once per handled result row.
		 */
		private int rowCount = 0;
		private String tan;
		
		DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder, OfficeLineCompanyConfig companyConfig, String tan){
			super();
			this.reportBuilder = reportBuilder;
			this.companyConfig = companyConfig;
			this.tan = tan;
		}
		
		@Override
		public String createStatement(boolean createNullStatement) throws ImportParseException {
			String bookingJournalTable = companyConfig.getBookingJournalTable();
			String costJournalTable = companyConfig.getCostJournalTable();
			String accountsTable = companyConfig.getAccountsTable();
			String costCentersTable = companyConfig.getCostCentersTable(); 				
			String companyId;
			// optional restriction to the configured booking circle
			String bookingCircleCondition;
			companyId = companyConfig.getIdInDataSource();			
			// -1 means no restriction. Any other ID, for example 5, adds the clause AND %1.journal
			// = '5', whose placeholder is replaced later together with the rest of the statement.
			bookingCircleCondition = companyConfig.getBookingCircleId() == -1 ? "" : " AND %1.journal = '"+companyConfig.getBookingCircleId()+"' \n";
						
			// Placeholders %1 to %4 stand for the booking journal, cost journal, accounts and cost
			// center tables. The cost journal is left-joined on tan and mandant, so bookings
			// without cost postings still appear with null cost fields. The cost center table is
			// joined twice: preset 'T' supplies the cost center name and preset 'R' the cost unit
			// name. DISTINCT drops duplicate rows that these joins can produce.
			String stmt ="SELECT DISTINCT %1.tan as LN_TAN, "+
						" %1.belegnummer as LN_BELEG, "+
						"%1.kto AS LN_KONTONR, "+
						"%3.bezeichnung AS LN_KONTOBEZ, "+
						"%1.sollew AS LN_SOLL, %1.habenew AS LN_HABEN, %1.buchungstext AS LN_BUCHUNGSTEXT, "+
						"%2.kststelle AS LN_KOSTENSTELLE, %2.ksttraeger AS LN_KOSTENTRAEGER, kststamm.bezeichnung LN_KST_BEZ, ktrstamm.bezeichnung LN_KTR_BEZ "+						
						" FROM %3, %1  \n"+
						"  LEFT OUTER JOIN %2"+ 
						" \n   ON %1.tan     = %2.tan"+
						" \n   AND %1.mandant = %2.mandant \n"+
						
						"  LEFT OUTER JOIN %4 AS kststamm \n"+
						"   ON kststamm.kststelle     = %2.kststelle"+						
						" \n   AND kststamm.kstpreset    = 'T' \n"+
						"   AND kststamm.mandant      = %1.mandant "+						
						
						"  LEFT OUTER JOIN %4 AS ktrstamm \n"+
						"   ON ktrstamm.kststelle     = %2.ksttraeger"+						
						" \n   AND ktrstamm.kstpreset    = 'R' \n"+
						"   AND ktrstamm.mandant      = %1.mandant "+
						
						"WHERE %1.mandant = "+toSqlLiteral(companyId) +"\n"+
						" AND %1.kto = %3.Sakto \n"+
						" AND %1.mandant = %3.mandant \n"+
						" AND %1.tan = "+ toSqlLiteral(tan) +
						" AND %1.ktotyp = 3"+
						bookingCircleCondition
						;
						
			// Table names are substituted as plain text into the finished string, so every
			// occurrence is replaced, including the one in the booking circle clause.
			stmt = StringUtil.replace(stmt, "%1", bookingJournalTable);
			stmt = StringUtil.replace(stmt, "%2", costJournalTable);
			stmt = StringUtil.replace(stmt, "%3", accountsTable);
			stmt = StringUtil.replace(stmt, "%4", costCentersTable);
			
			return stmt;
		}

		/**
		 * Quotes a value as an SQL string literal by doubling single quotes; for example, a'b
		 * becomes 'a''b'. A null value yields the unquoted keyword NULL.
		 */
		private static String toSqlLiteral(String value) {
			return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
		}

		@Override
		public boolean handleRow(JDBCResultSet resultRow) throws SQLException {
			// Each result row gets its own report row at the next index. The column aliases read
			// below are the ones defined in createStatement.
			ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowCount++);
			
			row.setFibuAccountName(XMLUtil.enhanceName(resultRow.getString("LN_KONTONR")));
			row.setFibuAccountDescrption(XMLUtil.enhanceName(resultRow.getString("LN_KONTOBEZ")));
			// Debit and credit are read separately, since the query returns them in two columns.
			row.setSollValue(resultRow.getDouble("LN_SOLL"));
			row.setHabenValue(resultRow.getDouble("LN_HABEN"));
			row.setProfitCenter(XMLUtil.enhanceName(resultRow.getString("LN_KOSTENSTELLE")));
			row.setProfitCenterDescrption(XMLUtil.enhanceName(resultRow.getString("LN_KST_BEZ")));
			row.setCostUnit(XMLUtil.enhanceName(resultRow.getString("LN_KOSTENTRAEGER")));
			row.setCostUnitDescrption(XMLUtil.enhanceName(resultRow.getString("LN_KTR_BEZ")));
			row.setBookingText(XMLUtil.enhanceName(resultRow.getString("LN_BUCHUNGSTEXT")));
			
			return false;
		}
		private static ImportParseException passThrough(ImportParseException e) {
			return e;
		}		
}
	private static ImportParseException passThrough(ImportParseException e) {
		return e;
	}
}
