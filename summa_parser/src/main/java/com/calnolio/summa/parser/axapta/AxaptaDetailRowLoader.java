/*
 * Loads the detail bookings for one voucher from an Axapta database over JDBC and writes them as
 * rows of a simple table report. init has to run first: it looks up the company config by name,
 * and that config supplies the database config, the company id and the table and column names used
 * in the SQL. For each key, a BookingCombinationHandler builds one SELECT limited to the booking
 * month of the driller context. It then turns each result row into a report row with account,
 * description, amount side, cost center and booking text.
 */
package com.calnolio.summa.parser.axapta;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_util.FormatUtil;
import ln.xml.XMLUtil;

public class AxaptaDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {
	
	/**
	 * Stays null until init runs. getCompanyIDInSumma returns an empty string in that case, while
	 * getParserJDBCDatabaseConfig reads it without a check and so needs init first.
	 */
	private AxaptaJDBCParserCompanyConfig companyConfig;

	AxaptaDetailRowLoader(ExternalBookingDrillerContext drillerContext, UserAbortController request) {
		super(drillerContext, request);
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext sausaContext, String company) throws ImportParseException {
		AxaptaJDBCParserConfig parserConfig = new AxaptaJDBCParserConfig(sausaContext);
		// The cast holds because AxaptaJDBCParserConfig.createCompanyConfig creates
		// AxaptaJDBCParserCompanyConfig instances.
		this.companyConfig = (AxaptaJDBCParserCompanyConfig) parserConfig.getCompanyConfigByName(company);
	}
	
	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return this.companyConfig.getDatabaseConfig();
	}

	@Override
	protected String getCompanyIDInSumma() {
		return companyConfig != null ? companyConfig.getIdInSumma() : "";
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object key, ParserJDBCConnection connection)
			throws ImportParseException {
		// The key must be a String; it is the voucher text that the handler's query matches
		// against.
		return new BookingCombinationHandler(this.context, this.builder, companyConfig, (String) key);
	}
	
	
	/**
	 * Erzeugt die Abfrage der Detailbuchungen eines Belegs im Buchungsmonat
	 * und überträgt die Ergebniszeilen in den Tabellenbericht.
	 */
	private static class BookingCombinationHandler implements AbstractRowLoader.CombinationHandler {

		private final ExternalBookingDrillerContext drillerContext;
		private final ExternalBookingDetailSimpleTableReportBuilder builder;
		private final AxaptaJDBCParserCompanyConfig companyConfig;
		private int rowIndex = 0;
		/**
		 * Trimmed once in the constructor because the query compares it against a trimmed VOUCHER
		 * column.
		 */
		private final String myAuftragInKurztext;

		BookingCombinationHandler(ExternalBookingDrillerContext drillerContext, ExternalBookingDetailSimpleTableReportBuilder detailBuilder, AxaptaJDBCParserCompanyConfig companyConfig, String myAuftragInKurztext) {
			this.drillerContext = drillerContext;
			this.builder = detailBuilder;
			this.companyConfig = companyConfig;
			this.myAuftragInKurztext = myAuftragInKurztext.trim();
		}
		
		@Override
		public String createStatement(boolean useClupRownum) throws ImportParseException {
			
			Month monat = this.drillerContext.getBookingMonth();
			int startMonth = monat.getMonthOfYear(); 
			// Start and end month are the same, so the range covers exactly the one booking month,
			// from day 01 to that month's last day.
			int endMonth = monat.getMonthOfYear();
			int year = monat.getYear();
			String dateStart = AxaptaDetailRowLoader.monthStartDateLiteral(year, startMonth);
			String dateEnd = AxaptaDetailRowLoader.monthEndDateLiteral(year, endMonth);
			
			// Joins the booking values table and the accounts table on ACCOUNTNUM and restricts
			// both to the company's DATAAREAID. The LN_ aliases are the names handleRow reads. The
			// voucher is matched with LIKE after doubling single quotes, so a quote in the key
			// stays part of the text. The table and column names from the config are inserted as
			// they are.
			String statement = "SELECT " + this.companyConfig.getBookingValuesTableName() + ".VOUCHER AS LN_BELEG, " + "\n LTRIM("
			+ this.companyConfig.getBookingValuesTableName() + ".ACCOUNTNUM) AS LN_KONTONR,  " + this.companyConfig.getBookingValuesTableName()
			+ ".TXT AS LN_BUCHUNGSTEXT,  " + this.companyConfig.getBookingValuesTableName() + "." + this.companyConfig.getCostCenterColumnName()
			+ " AS LN_KOSTENSTELLE,  " + this.companyConfig.getBookingValuesTableName() + ".AMOUNTMST AS LN_SOLL,  " + this.companyConfig.getAccountsTableName()
			+ ".ACCOUNTNAME AS LN_KONTOBEZ" + " FROM " + this.companyConfig.getBookingValuesTableName()
			+ ", " + this.companyConfig.getAccountsTableName() + " WHERE LTRIM(RTRIM(" + this.companyConfig.getBookingValuesTableName() + ".VOUCHER)) LIKE '" + this.myAuftragInKurztext.replace("'", "''")
			+ "' AND " + this.companyConfig.getAccountsTableName() + ".ACCOUNTNUM = " + this.companyConfig.getBookingValuesTableName() + ".ACCOUNTNUM "
			+ " AND " + this.companyConfig.getAccountsTableName() + ".DATAAREAID = '" + this.companyConfig.getIdInDataSource()
			+ "' " + " AND " + this.companyConfig.getBookingValuesTableName() + ".DATAAREAID = '" + this.companyConfig.getIdInDataSource() + "' " 
			+ " AND "+ this.companyConfig.getBookingValuesTableName()+".TRANSDATE >= "+ dateStart + " AND "
			+ this.companyConfig.getBookingValuesTableName()+".TRANSDATE <= "+ dateEnd;
			
			// Writes each generated statement to standard output.
			System.out.println(statement);
			
			return statement;
		}
		
		@Override
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			
			// rowIndex counts across all rows this handler receives, so rows are numbered 0, 1, 2
			// in result order.
			ExternalBookingDetailSimpleTableReportBuilder.Row rowCellBuilder = (ExternalBookingDetailSimpleTableReportBuilder.Row) this.builder.addRow(this.rowIndex++);

			rowCellBuilder.setFibuAccountName(XMLUtil.enhanceName(resultSet.getString("LN_KONTONR")));
			rowCellBuilder.setFibuAccountDescrption(XMLUtil.enhanceName(resultSet.getString("LN_KONTOBEZ")));
			// A negative amount goes to Haben as its absolute value. Zero and positive amounts go
			// to Soll.
			double sollWert = resultSet.getDouble("LN_SOLL");
			if (sollWert < 0.0) {
				rowCellBuilder.setHabenValue(-sollWert);
			} else {
				rowCellBuilder.setSollValue(sollWert);
			}
			rowCellBuilder.setProfitCenter(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENSTELLE")));
			rowCellBuilder.setBookingText(XMLUtil.enhanceName(resultSet.getString("LN_BUCHUNGSTEXT")));

			return false;
		}
	}
	
	/**
	 * Builds a JDBC date escape for the last day of the month; the day comes from Month's last
	 * day. Month and day are padded to two digits by taking the right two characters: 7 gives
	 * "007", which becomes "07", and 12 gives "0012", which becomes "12".
	 */
	static String monthEndDateLiteral(int year, int month) {
		int transitionDayOfMonth = Month.create(year, month).getLastDay().getDayOfMonth();
		return "{d '" + year + '-' + FormatUtil.right("00" + month, 2) + '-' + FormatUtil.right("00" + transitionDayOfMonth, 2) + "'}";
	}
	
	/**
	 * Same escape format with the day fixed at 01.
	 */
	static String monthStartDateLiteral(int year, int month) {
		return "{d '" + year + '-' + FormatUtil.right("00" + month, 2) + "-01'}";
	}
}
