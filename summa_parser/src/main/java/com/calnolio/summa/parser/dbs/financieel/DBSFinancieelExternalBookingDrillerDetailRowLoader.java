/*
 * Loads the ledger lines of a single booking for the detail view of the drill-down. init resolves
 * the company config from the assignment table context, and only does so for the DBS Financieel
 * parser. A DetailCombinationHandler then builds a query for one booking number within the
 * company. The handler appends each result row to the inherited report builder under an increasing
 * index.
 */
package com.calnolio.summa.parser.dbs.financieel;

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

import java.math.BigDecimal;
import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * The detail row loader for the DBS Financieel external booking driller.
 */
public class DBSFinancieelExternalBookingDrillerDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {
    
    /**
     * Set by init. It must be non-null before getParserJDBCDatabaseConfig or
     * createDetailCombinationHandler is called, because both use it directly.
     */
    private DBSFinancieelCompanyConfig companyConfig;
    
    protected DBSFinancieelExternalBookingDrillerDetailRowLoader(ExternalBookingDrillerContext drillerContext,
                                                             UserAbortController abortController) {
        super(drillerContext, abortController);
    }
    
    @Override
    protected void init(SuSaParserAssignmentTableContext assignmentTableContext,
                        String companyID) throws ImportParseException {
        // Only assignment data written by the DBS Financieel JDBC parser can be read with this
        // config. Any other parser ID aborts with an ImportParseException.
        if (context.getParserID() == SuSaParserMetaInfo.DBS_FINANCIEEL_JDBC_PARSER_META_INFO.getID()) {
            DBSFinancieelParserConfig config = new DBSFinancieelParserConfig(assignmentTableContext);
            // The cast holds because DBSFinancieelParserConfig.createCompanyConfig builds
            // DBSFinancieelCompanyConfig instances.
            companyConfig = (DBSFinancieelCompanyConfig)config.getCompanyConfigByName(companyID);
        } else {
            throw new ImportParseException(UIText.DE(
                    "Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
        }
    }
    
    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        return companyConfig.getDatabaseConfig();
    }
    
    @Override
    protected String getCompanyIDInSumma() {
        // Returns the empty string while init has not yet set the company config.
        return companyConfig != null ? companyConfig.getIdInSumma() : "";
    }
    
    @Override
    protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object bookingID,
                                                                                 ParserJDBCConnection c) throws ImportParseException {
        // The booking ID must be a String, otherwise the cast throws a ClassCastException. builder
        // is the report builder inherited from the base loader.
        return new DetailCombinationHandler(builder, companyConfig, (String)bookingID);
    }
    
    /**
     * Combination handler for detail rows.
     */
    private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {
        
        /**
         * Incremented for each row, so detail rows keep result-set order under the indices 0, 1, 2
         * and so on.
         */
        private int rowIndex = 0;
        private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
        private DBSFinancieelCompanyConfig companyConfig;
        private String bookingId;
        
        public DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder,
                DBSFinancieelCompanyConfig companyConfig,
                String bookingID) {
            this.reportBuilder = reportBuilder;
            this.companyConfig = companyConfig;
            this.bookingId = bookingID;
        }
        
        @Override
        public String createStatement(boolean debugMode) throws ImportParseException {
            // The nested replaces fill in %1 (ledger transactions), %2 (cost-center transactions),
            // %3 (company ID, inserted verbatim) and %4 (booking number, normalized). The left
            // outer join keeps ledger lines that have no cost-center line, and those come back
            // with a null LN_KOSTENSTELLE. Example: with the tables gm and kplm, company 5 and
            // booking " 0042 ", the condition becomes "WHERE gm.BED_ID=5 AND gm.bst_id=42".
            return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace("SELECT\t" +
                    "%1.mut_dat\tAS LN_BELEGDATUM, " +
                    "%1.bst_id AS LN_BELEG, " +
                    "%1.grb_id AS LN_KONTONR, " +
                    "%2.kpl_id AS LN_KOSTENSTELLE, " +
                    "%1.dbk_id AS LN_KOSTENTRAEGER, " +
                    "%1.mut_bedrag_d AS LN_SOLL, " +
                    "%1.mut_bedrag_c AS LN_HABEN, " +
                    "%1.oms AS LN_BUCHUNGSTEXT " +
                    "FROM %1 LEFT OUTER JOIN %2 " +
                    "ON %1.bj =  %2.bj AND %1.dbk_id = %2.dbk_id  AND %1.kre_id = %2.kre_id AND %1.deb_id = %2.deb_id AND %1.bst_id = %2.bst_id " +
                    " AND %1.volgnr = %2.volgnr " +
                    "WHERE %1.BED_ID=%3 AND %1.bst_id=%4", "%1", companyConfig.getTableName_Sachkonten_Transaktionen()),
                    "%2", companyConfig.getTableName_Kostenstellen_Transaktionen()),
                    "%3", companyConfig.getIdInDataSource()),
                    "%4", toNumericLiteral(bookingId));
        }
        
        /**
         * Rebuilds the text as a BigDecimal, so only numeric input reaches the statement. For
         * example " 0042 " becomes "42", "1E+3" becomes "1000" and "1.50" stays "1.50".
         * Non-numeric text throws an ImportParseException.
         */
        private static String toNumericLiteral(String value) throws ImportParseException {
            if (value == null) {
                // The SQL keyword null makes the equality condition match no rows under standard
                // SQL null semantics.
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
            ExternalBookingDetailSimpleTableReportBuilder.Row detailRow =
                    (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowIndex++);
            detailRow.setFibuAccountName(XMLUtil.enhanceName(rs.getString("LN_KONTONR")));
            detailRow.setSollValue(rs.getDouble("LN_SOLL"));
            detailRow.setHabenValue(rs.getDouble("LN_HABEN"));
            // The journal ID is stored as the sub-account as it comes, without enhanceName, unlike
            // the other text columns.
            detailRow.setFibuSubAccountName(rs.getString("LN_KOSTENTRAEGER"));
            detailRow.setProfitCenter(XMLUtil.enhanceName(rs.getString("LN_KOSTENSTELLE")));
            detailRow.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));
            return false;
        }
        
    }
}
