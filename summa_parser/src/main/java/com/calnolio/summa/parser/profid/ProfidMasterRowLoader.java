/*
 * Lists the postings behind one account and profit center combination in the master view of a
 * Profid drill-down. init resolves the company config by the data source name. For each data
 * source combination, a MasterCombinationHandler builds a query over the fiscal year's periods and
 * adds its rows to one report builder that is shared by the whole loader. createResult then turns
 * that builder into the driller result. Within a handler, createStatement sets the flags and
 * company name that handleRow reads, so it must run before any row is handled.
 */
package com.calnolio.summa.parser.profid;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.DMSDrillDownHyperlinkHandler;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCParserCompanyConfigMasterRowLoader;
import com.calnolio.summa.parser.util.DefaultCombinationAlreadyHandledChecker;
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

public class ProfidMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {
	
    /**
     * One builder per loader, shared by every handler, so the rows of all combinations end up in a
     * single result.
     */
    private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
    private ProfidCompanyConfig companyConfig;
	private DefaultCombinationAlreadyHandledChecker alreadyHandledChecker;
	/**
	 * Taken from the driller in the constructor and later handed to each DMS hyperlink handler.
	 */
	private UIContext uiContext;
    
    ProfidMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController controller, StatusListener statusListener, AbstractExternalBookingDriller exBookingDriller) {
    	super(context, controller, statusListener);
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
		alreadyHandledChecker = new DefaultCombinationAlreadyHandledChecker();
		this.uiContext = exBookingDriller.getUIContext();
    }
    
	@Override
	protected void init(SuSaParserAssignmentTableContext assignmentParserContext, String dataSource) throws ImportParseException {
		ProfidParserConfig parserConfig = new ProfidParserConfig(assignmentParserContext);
		this.companyConfig = (ProfidCompanyConfig) parserConfig.getCompanyConfigByName(dataSource);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Returns null instead of throwing when init has not set a company config.
		return this.companyConfig != null ? this.companyConfig.getDatabaseConfig(): null;
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination, ParserJDBCConnection conn) {
		return new MasterCombinationHandler(this.reportBuilder, this.context, this.companyConfig, dataSourceCombination, this.uiContext);
	}

	@Override
	protected ExternalBookingDrillerResult createResult() {
		return this.reportBuilder.createExternalBookingDrillerResult();
	}

	@Override
	protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
		return this.alreadyHandledChecker;
	}

	private static class MasterCombinationHandler implements AbstractRowLoader.CombinationHandler {

		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
		private final ExternalBookingDrillerContext drillerContext;
		private final ExternalBookingDrillerContext.DataSourceCombination combination;
		private final ProfidCompanyConfig companyConfig;
		private final UIContext uiContext;
		/**
		 * These flags and companyName are assigned only in createStatement, and handleRow relies
		 * on them.
		 */
		private boolean balanceDrillDown;
		private boolean profitCenterStandard;
		private boolean debitor;
		private boolean creditor;
		private String companyName;
		
		MasterCombinationHandler(ExternalBookingDrillerResultSimpleTableReportBuilder resultBuilder, ExternalBookingDrillerContext pContext, ProfidCompanyConfig companyConfig, ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination, UIContext pUiContext) {
			this.reportBuilder = resultBuilder;
			this.drillerContext = pContext;
			this.companyConfig = companyConfig;
			this.combination = dataSourceCombination;
			this.uiContext = pUiContext;
		}
		
		public String createStatement(boolean useBI) throws ImportParseException {
			ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
			String profitCenterName = combination.getProfitCenterDataSource().getAttributeValue("profitCenterNr");
			// The literal "profitCenterStandard" selects the query without a cost center filter
			// and without the cost center table.
			if ("profitCenterStandard".equals(profitCenterName)) {
				this.profitCenterStandard = true;
			}
		    this.balanceDrillDown = this.drillerContext.isBalanceDrillDown();
		    
		    this.companyName = companyConfig.getName();

		    String accountType = accountDataSource.getAttributeValue("baseAccountType");
			// When the attribute is absent or has any other value, both flags stay false and the
			// account description is read from the account master.
			this.debitor = "debitor".equals(accountType);
			this.creditor = "creditor".equals(accountType); 
			
			String accountName = accountDataSource.getAttributeValue("baseAccountNr");
			String tableName1 = this.companyConfig.getSachkontenbewegungenTableName();
			String tableName2 = this.companyConfig.getSachkontenTableName();
			String tableName3 = this.companyConfig.getKostenstellenTableName();
			
			// Year and months come from this period range: the fiscal year of the first period,
			// and the period numbers of the first and last periods.
			BookingPeriodRange bookingPeriodRange = BookingPeriod.toBookingPeriodRange(this.drillerContext.getBookingMonth(),this.companyConfig.getFirstMonthOfFinancialYear(),12);
			BookingPeriod firstBookingPeriod = bookingPeriodRange.getFirstBookingPeriod();
			BookingPeriod lastBookingPeriod = bookingPeriodRange.getLastBookingPeriod();
			int year = firstBookingPeriod.getFiscalYear();
			// Pads the period to two digits: period 3 gives "0003", and the last two characters
			// are "03"; period 12 gives "00012" and then "12".
			String firstMonth = FormatUtil.right("000" + firstBookingPeriod.getPeriod(), 2);
			String lastMonth = FormatUtil.right("000" + lastBookingPeriod.getPeriod(), 2);

			String stmt;
				
			if (this.profitCenterStandard) {
			// Used without a cost center: the account master is left-joined, so postings without a
			// master row are still listed. LN_SOLL is debit minus credit per posting. With year
			// 2023, FTRWJA is compared with '202301202312', and FTRPDE must lie between the first
			// and last period, both inclusive.
			stmt = "SELECT %1.FTRBEL AS LN_BELEG, %1.FTRKTO AS LN_KONTONR, %2.FSABEZ AS LN_KONTOBEZ, %1.FTRBTS - %1.FTRBTH AS LN_SOLL, %1.FTRUSR LN_ERFASSER, %1.FTRDAT LN_BELEGDATUM, %1.FTRDJM LN_ERFASUNGSDATUM, %1.FTRTEX AS LN_BUCHUNGSTEXT " 
				+ "FROM %1 \n" 
				+ "LEFT JOIN %2 \n"
				+ " ON %1.FTRFIR = %2.FSAFIR  " 
				+ "AND %1.FTRKTO = %2.FSAKTO "
				+ "WHERE %1.FTRFIR = '" + this.companyConfig.getIdInDataSource() + "' " 
				+ " AND %1.FTRKTO = '" + escapeQuotes(accountName) + "' "
				+ "AND %1.FTRWJA = '" + year + "01" + year + "12' "
				+ "AND %1.FTRPDE between " + firstMonth + " AND " + lastMonth	;
			} else {
			// Used for a specific cost center: the three tables are inner-joined in the WHERE
			// clause, so postings lacking an account master row or a matching cost center row for
			// this company key are dropped.
			stmt = "SELECT %1.FTRBEL AS LN_BELEG, %1.FTRKTO AS LN_KONTONR, %2.FSABEZ AS LN_KONTOBEZ, %1.FTRKST AS LN_KOSTENSTELLE, %3.S3BEZ  AS LN_KST_BEZ, %1.FTRBTS - %1.FTRBTH AS LN_SOLL, %1.FTRUSR LN_ERFASSER, %1.FTRDAT LN_BELEGDATUM, %1.FTRDJM LN_ERFASUNGSDATUM, %1.FTRTEX AS LN_BUCHUNGSTEXT " 
				+ "FROM %1, %2, %3  \n" 
				+ "WHERE %1.FTRFIR = '" + this.companyConfig.getIdInDataSource() + "' " 
				+ " AND %1.FTRKTO = '" + escapeQuotes(accountName) + "' "
				+ "AND %1.FTRKST = '" + escapeQuotes(profitCenterName) + "' " 
				+ "AND %1.FTRWJA = '" + year + "01" + year + "12' "
				+ "AND %1.FTRPDE between " + firstMonth + " AND " + lastMonth	
				+ " AND %1.FTRFIR = %2.FSAFIR  " 
				+ "AND %1.FTRKTO = %2.FSAKTO "
				+ "AND %3.S3KOA = %1.FTRKST  "
				+ "AND %3.S3FAWK = " + ProfidJDBCParser.formatCompanyKey(this.companyConfig.getIdInDataSource());
			}
			
			// The placeholders are replaced only after the branch is chosen, because the two
			// queries use them differently.
			stmt = StringUtil.replace(stmt, "%1", tableName1);
			stmt = StringUtil.replace(stmt, "%2", tableName2);
			stmt = StringUtil.replace(stmt, "%3", tableName3);

			// Writes the complete SQL to standard output on every call.
			System.out.println(stmt);
			
			return stmt;
		}

		// doubles single quotes so the value cannot end the SQL string literal
		private static String escapeQuotes(String s) {
			// Doubling the quote turns O'Neil into O''Neil. A null value stays null, and string
			// concatenation then inserts the text null between the quotes.
			return s == null ? null : StringUtil.replace(s, "'", "''");
		}

		/**
		 * Expects at least eight leading digits in yyyyMMdd form: "20230415" gives year 2023,
		 * month 4 and day 15. A shorter string throws a StringIndexOutOfBoundsException, and
		 * non-digits throw a NumberFormatException.
		 */
		private static Date parseDate(String s) {
			return Date.valueOf(Integer.parseInt(s.substring(0,4)), 
					Integer.parseInt(s.substring(4,6)), 
					Integer.parseInt(s.substring(6,8)));
		}

		public boolean handleRow(JDBCResultSet rs) throws SQLException {
			ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) this.reportBuilder.addRow(rs.getString("LN_BELEG"));
			{
				String belegNr = rs.getString("LN_BELEG");
				row.setBeleg(XMLUtil.enhanceName(belegNr));
				// With a DMS script configured, the document number becomes a link to the scanned
				// document; otherwise it is shown as plain text.
				if (drillerContext.getDmsScript() != null) {
					row.setOriginalBelegAsHyperlink(
							UIText.DE("Zeigt den eingescannten Beleg"), 
							belegNr, 
							new DMSDrillDownHyperlinkHandler(drillerContext, uiContext));
				} else {
					row.setOriginalBelegAsText(belegNr);
				}
				
			}
			row.setBelegDatum(parseDate(rs.getString("LN_BELEGDATUM")));
			String fibuAccount = XMLUtil.enhanceName(rs.getString("LN_KONTONR"));
			row.setFibuAccountName(fibuAccount);
			// Stays null for a debitor or creditor account that matches no IC config, so the row
			// then has no description. The comparison uses the account number after enhanceName.
			String bezeichnung = null;
			//for debitor or creditor accounts the description comes from the IC configs
			if (this.debitor) {
				for (ICDebitorCreditorConfig config : this.companyConfig.getICDebitorConfigs()) {
					if (fibuAccount.equals(config.getAccountID())) {
						bezeichnung = config.getAccountName();
						break;
					}
				}
			}else if (this.creditor) {
				for (ICDebitorCreditorConfig config : this.companyConfig.getICCreditorConfigs()) {
					if (fibuAccount.equals(config.getAccountID())) {
						bezeichnung = config.getAccountName();
						break;
					}
				}				
			}else {
				bezeichnung = XMLUtil.enhanceName(rs.getString("LN_KONTOBEZ"));
			}
			row.setFibuAccountDescription(bezeichnung);
			row.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));
			row.setCreator(rs.getString("LN_ERFASSER"));
			row.setEntryCreationDate(parseDate(rs.getString("LN_ERFASUNGSDATUM")));
			// LN_SOLL already holds debit minus credit. A posting of 100 debit and 0 credit gives
			// 100, and it becomes -100 when the account's view is inverted.
			double value = rs.getDouble("LN_SOLL");
			//values have to be inverted for accounts for which the view orientation of the primary value is inverted
			if (BookingUtil.invertViewValue(
					(AccountTreeDataNode) this.drillerContext.getDimension("account")))
				value = -value;
			row.setValue(value);
			// The cost center columns exist only in the non-standard query, so reading them after
			// the profitCenterStandard query would fail. They are also skipped during a balance
			// drill-down.
			if (!this.balanceDrillDown) {
				if (!this.profitCenterStandard) {
					row.setProfitCenterName(XMLUtil.enhanceName(rs.getString("LN_KOSTENSTELLE")));
					row.setProfitCenterDescription(XMLUtil.enhanceName(rs.getString("LN_KST_BEZ")));							
				}
			}
			// Attaches the company name to every row as a property that is not shown in the table.
			row.addNonViewProperty("companyName", this.companyName, 0);
			return false;
		}
	}
}
