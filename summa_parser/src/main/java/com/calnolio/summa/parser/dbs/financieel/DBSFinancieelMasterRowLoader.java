/*
 * Lists the ledger postings behind one drill-down cell: one account, optionally one cost center,
 * and one booking period. For each data-source combination, a DrillerCombinationHandler builds a
 * query over the ledger transactions, joined to cost-center transactions, cost centers, journals,
 * ledger accounts and, optionally, a booking-status table. All handlers add their rows to the
 * single report builder owned by this loader, and createResult turns the collected rows into the
 * drill-down result. init must run first, because the handlers take their table names and company
 * ID from the config it sets.
 */
package com.calnolio.summa.parser.dbs.financieel;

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
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.math.BigDecimal;
import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * The master row loader for the DBS Financieel external booking driller.
 */
public class DBSFinancieelMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {

    /**
     * Passed to BookingPeriod.toBookingPeriodRange, together with the first month of the financial
     * year, to map the booking month onto a fiscal year and period.
     */
    private static final int PERIODS_PER_YEAR = 13;
    /**
     * Created once per loader and shared by every handler, so the rows of all combinations end up
     * in the one result that createResult returns.
     */
    private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
    private DBSFinancieelCompanyConfig companyConfig;

    public DBSFinancieelMasterRowLoader(ExternalBookingDrillerContext drillerContext,
                                                            UserAbortController abortController,
                                                            StatusListener statusListener) {
        super(drillerContext, abortController, statusListener);
        reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(drillerContext);
    }

    @Override
    protected void init(SuSaParserAssignmentTableContext assignmentTableContext,
            String companyID) throws ImportParseException {
        if (context.getParserID() == SuSaParserMetaInfo.DBS_FINANCIEEL_JDBC_PARSER_META_INFO.getID()) {
            DBSFinancieelParserConfig config = new DBSFinancieelParserConfig(assignmentTableContext);
            companyConfig = (DBSFinancieelCompanyConfig) config.getCompanyConfigByName(companyID);
        } else {
            throw new ImportParseException(
                    UIText.DE("Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
        }
    }
    
    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        // Returns null while init has not set the company config.
        return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
    }

    @Override
    protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination,
            ParserJDBCConnection c) throws ImportParseException {
        // A new handler is built per combination, because each one reads its own account and
        // profit-center values.
        return new DrillerCombinationHandler(reportBuilder, context, companyConfig, combination);
    }

    @Override
    protected ExternalBookingDrillerResult createResult() {
        return reportBuilder.createExternalBookingDrillerResult();
    }

    /**
     * Combination handler for Master rows.
     */
    private static class DrillerCombinationHandler implements AbstractRowLoader.CombinationHandler {

        private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
        private final ExternalBookingDrillerContext drillerContext;
        private final ExternalBookingDrillerContext.DataSourceCombination combination;
        private final DBSFinancieelCompanyConfig companyConfig;
        /**
         * These three fields are set in createStatement and read in handleRow, so createStatement
         * must run first. profitCenterStandard is only ever set to true, never reset.
         */
        private boolean balanceDrillDown;
        private boolean profitCenterStandard;
        private String companyName;
        
        public DrillerCombinationHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
                ExternalBookingDrillerContext drillerContext,
                DBSFinancieelCompanyConfig companyConfig, ExternalBookingDrillerContext.DataSourceCombination combination) {
            this.reportBuilder = reportBuilder;
            this.drillerContext = drillerContext;
            this.companyConfig = companyConfig;
            this.combination = combination;
        }

        @Override
        public String createStatement(boolean debugMode) throws ImportParseException {
            String statement;
            // get the combination's datasources
            ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
            ExternalBookingDrillerContext.DataSource profitCenterDataSource = combination.getProfitCenterDataSource();
            // retrieve the profit center and account numbers
            String profitCenterNr = profitCenterDataSource.getAttributeValue("profitCenterNr");
            // The marker value "profitCenterStandard" selects the standard variant. That variant
            // has no cost-center columns, and outside a balance drill-down it is restricted to
            // lines with no cost center.
            if ("profitCenterStandard".equals(profitCenterNr)) {
                profitCenterStandard = true;
            }
            String accountNr = accountDataSource.getAttributeValue("baseAccountNr");
            // retrieve the booking period (we need the month that was passed in, and the fiscal year that it is part of)
            BookingPeriodRange bookingPeriodRange =
                BookingPeriod.toBookingPeriodRange(drillerContext.getBookingMonth(), companyConfig.getFirstMonthOfFinancialYear(), PERIODS_PER_YEAR);

            balanceDrillDown = drillerContext.isBalanceDrillDown();
            companyName = companyConfig.getName();
            // Standard variant: it selects no cost-center number or description, so handleRow must
            // not read LN_KOSTENSTELLE or LN_KST_BEZ for it.
            if (profitCenterStandard) {
                statement =
                    "SELECT\t" +
                        "%1.mut_dat\tAS LN_BELEGDATUM, " +
                        "%1.bst_id AS LN_BELEG, " +
                        "%1.grb_id AS LN_KONTONR, " +
                        "%2.oms AS LN_KONTOBEZ, " +
                        "%1.dbk_id AS LN_KOSTENTRAEGER, " +
                        "%5.oms AS LN_KTR_BEZ, " +
                        "%1.mut_bedrag_d AS LN_SOLL, " +
                        "%1.mut_bedrag_c AS LN_HABEN, " +
                        "%1.oms AS LN_BUCHUNGSTEXT " +
                        "FROM %1 LEFT OUTER JOIN %3 " +
                        "ON %1.bj =  %3.bj AND %1.dbk_id = %3.dbk_id  " +
                        "AND %1.kre_id = %3.kre_id AND %1.deb_id = %3.deb_id AND %1.bst_id = %3.bst_id " +
                        " AND %1.volgnr = %3.volgnr " +
                        "LEFT OUTER JOIN %4 ON %4.kpl_id = %3.kpl_id AND %4.bed_id = %3.bed_id AND %1.bed_id = %4.bed_id " +
                        "INNER JOIN %5 ON %5.dbk_id = %1.dbk_id AND %5.bed_id = %1.bed_id " +
                        "INNER JOIN %2 ON %2.grb_id = %1.grb_id AND %2.bed_id = %1.bed_id " +
                        (companyConfig.getStatuscode_Buchungen().isEmpty() ? "" : "LEFT OUTER JOIN %B ON %1.bst_id = %B.bst_id AND %B.bj = %1.BJ " + 
                                "AND %B.bed_id = %1.bed_id AND %B.dbk_id = %1.dbk_id ") +
                        "WHERE %1.BED_ID=%6 AND %1.BJ=%7 AND %1.mut_per_id = %8 AND %1.grb_id = %9" +
                        (balanceDrillDown ? "" : " AND (%3.kpl_id is null OR %3.kpl_id = 0)") +
                        (companyConfig.getStatuscode_Buchungen().isEmpty() ? "" : " AND %B.status = " + companyConfig.getStatuscode_Buchungen());
            } else {
                // Cost-center variant: the condition %3.kpl_id = %A drops ledger lines that have
                // no cost-center line, since their null kpl_id never equals a number.
                statement =
                    "SELECT\t" +
                        "%1.mut_dat\tAS LN_BELEGDATUM, " +
                        "%1.bst_id AS LN_BELEG, " +
                        "%1.grb_id AS LN_KONTONR, " +
                        "%2.oms AS LN_KONTOBEZ, " +
                        "%3.kpl_id AS LN_KOSTENSTELLE, " +
                        "%4.oms AS LN_KST_BEZ, " +
                        "%1.dbk_id AS LN_KOSTENTRAEGER, " +
                        "%5.oms AS LN_KTR_BEZ, " +
                        "%1.mut_bedrag_d AS LN_SOLL, " +
                        "%1.mut_bedrag_c AS LN_HABEN, " +
                        "%1.oms AS LN_BUCHUNGSTEXT " +
                        "FROM %1 LEFT OUTER JOIN %3 " +
                        "ON %1.bj =  %3.bj AND %1.dbk_id = %3.dbk_id  " +
                        "AND %1.kre_id = %3.kre_id AND %1.deb_id = %3.deb_id AND %1.bst_id = %3.bst_id " +
                        " AND %1.volgnr = %3.volgnr " +
                        "LEFT OUTER JOIN %4 ON %4.kpl_id = %3.kpl_id AND %4.bed_id = %3.bed_id AND %1.bed_id = %4.bed_id " +
                        "INNER JOIN %5 ON %5.dbk_id = %1.dbk_id AND %5.bed_id = %1.bed_id " +
                        "INNER JOIN %2 ON %2.grb_id = %1.grb_id AND %2.bed_id = %1.bed_id " +
                        (companyConfig.getStatuscode_Buchungen().isEmpty() ? "" : "LEFT OUTER JOIN %B ON %1.bst_id = %B.bst_id AND %B.bj = %1.BJ " + 
                                "AND %B.bed_id = %1.bed_id AND %B.dbk_id = %1.dbk_id ") +
                        "WHERE %1.BED_ID=%6 AND %1.BJ=%7 AND %1.mut_per_id = %8 " +
                        " AND %1.grb_id = %9 AND %3.kpl_id = %A" +
                        (companyConfig.getStatuscode_Buchungen().isEmpty() ? "" : " AND %B.status = " + companyConfig.getStatuscode_Buchungen());
            }
            // The eleven nested replaces fill %1 to %9, then %A and %B. In the standard variant
            // the statement has no %A, so the raw marker passed for it is never inserted. Without
            // a status code there is no %B either. Example: with the defaults gm and grb, company
            // 5 and account " 8000", the query gets "WHERE gm.BED_ID=5 … AND gm.grb_id = 8000".
            // The status code itself is concatenated verbatim.
            return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(
                statement,
                    "%1", companyConfig.getTableName_Sachkonten_Transaktionen()),
                    "%2", companyConfig.getSachkontenTableName()),
                    "%3", companyConfig.getTableName_Kostenstellen_Transaktionen()),
                    "%4", companyConfig.getKostenstellenTableName()),
                    "%5", companyConfig.getTableName_Tagebuch()),
                    "%6", companyConfig.getIdInDataSource()),
                    "%7", "" + bookingPeriodRange.getFirstBookingPeriod().getFiscalYear()),
                    "%8", "" + bookingPeriodRange.getFirstBookingPeriod().getPeriod()),
                    "%9", toNumericLiteral(accountNr)),
                    "%A", profitCenterStandard ? "" + profitCenterNr : toNumericLiteral(profitCenterNr)),
                    "%B", companyConfig.getTableName_Buchungsstatus());
        }

        /**
         * Same normalization as in the detail loader: the value is trimmed and rebuilt as a
         * BigDecimal, null becomes the keyword null, and non-numeric text throws an
         * ImportParseException.
         */
        private static String toNumericLiteral(String value) throws ImportParseException {
            if (value == null) {
                return "null";
            }
            try {
                return new BigDecimal(value.trim()).toPlainString();
            } catch (NumberFormatException e) {
                throw new ImportParseException(UIText.DE("Ungültiger Zahlenwert für die Drill-Down-Abfrage!"));
            }
        }

        @Override
        public boolean handleRow(JDBCResultSet rs) throws SQLException {
            // Rows are keyed by the document number LN_BELEG, not by a running index as in the
            // detail loader.
            ExternalBookingDrillerResultSimpleTableReportBuilder.Row row =
                    (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(rs.getString("LN_BELEG"));

            row.setBeleg(XMLUtil.enhanceName(rs.getString("LN_BELEG")));
            row.setBelegDatum(rs.getDay(("LN_BELEGDATUM")));
            row.setFibuAccountName(XMLUtil.enhanceName(rs.getString("LN_KONTONR")));
            row.setFibuAccountDescription(XMLUtil.enhanceName(rs.getString("LN_KONTOBEZ")));
            row.setFibuSubAccountName(XMLUtil.enhanceName(rs.getString("LN_KOSTENTRAEGER")));
            row.setFibuSubAccountDescrption(XMLUtil.enhanceName(rs.getString("LN_KTR_BEZ")));
            row.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));
            // The value is debit minus credit. Example: debit 100 and credit 30 give 70, which
            // becomes -70 when invertViewValue is true for the account dimension.
            double value = rs.getDouble("LN_SOLL") - rs.getDouble("LN_HABEN");
            if (BookingUtil.invertViewValue(
                    (AccountTreeDataNode) (Object) drillerContext.getDimension("account"))) {
                value = -1.0 * value;
            }
            row.setValue(value);
            // Only the cost-center query selects LN_KOSTENSTELLE and LN_KST_BEZ. The standard
            // check avoids columns that its query lacks, and a balance drill-down leaves these
            // fields unset.
            if (!balanceDrillDown && !profitCenterStandard) {
                row.setProfitCenterName(XMLUtil.enhanceName(rs.getString("LN_KOSTENSTELLE")));
                row.setProfitCenterDescription(XMLUtil.enhanceName(rs.getString("LN_KST_BEZ")));
            }
            // Attaches the company name, captured in createStatement, to each row as a property
            // that is not shown in the view.
            row.addNonViewProperty("companyName", companyName, 0);
            return false;
        }
        
    }
}
