/*
 * Loads the single bookings that belong to one ProAlpha booking reference for the detail view of a
 * drill-down. init builds the ProAlpha parser config and picks the company config by name, and the
 * base class uses its database settings. For each grouping key a DetailCombinationHandler is
 * created. The handler joins the booking info, booking and account tables in one SQL query. It
 * turns each result row into a row with account, description, debit or credit amount and booking
 * text, keyed by a running index.
 */
package com.calnolio.summa.parser.proalpha;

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
 * Erzeugt die Ergebniszeilen für die Datenaufbereitung (Konto) anhand des Buchungsbezugs von ProAlpha.
 *
 */
public class ProAlphaDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

    /** Konfiguration der Firma */
    private ProAlphaJDBCParserCompanyConfig companyConfig;

    /**
     * Konstruktor.
     *
     * @param context Kontext
     * @param abortController control that an Abort Exception is thrown if the User want to abort
     */
    protected ProAlphaDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController abortController) {
        super(context, abortController);
    }

    /** {@inheritDoc} */
    protected void init(SuSaParserAssignmentTableContext saContext, String firmaID) throws ImportParseException {
        // The company config is looked up by the firmaID name and cast to the ProAlpha type; the
        // other methods read companyConfig, so init must run first.
        ProAlphaJDBCParserConfig parserConfig = new ProAlphaJDBCParserConfig(saContext);
        this.companyConfig = (ProAlphaJDBCParserCompanyConfig) parserConfig.getCompanyConfigByName(firmaID);
    }

    /** {@inheritDoc} */
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        return companyConfig.getDatabaseConfig();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCompanyIDInSumma() {
        // Empty string when init found no company config.
        String id = "";
        if (companyConfig != null) {
            id = companyConfig.getIdInSumma();
        }
        return id;
    }

    /** {@inheritDoc} */
    protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object groupingKey, ParserJDBCConnection conn) throws ImportParseException {
        // The grouping key is the booking reference and must be a String; builder is the detail
        // report builder inherited from the base class, shared by every handler.
        return new DetailCombinationHandler(builder, companyConfig, (String)groupingKey);
    }


    /**
     * Klasse zur Verarbeitung von Datenkombinationen für ProAlpha.
     */
    private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {

        /** Baut Zeilen */
        private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;

        /** Konfiguration der Firma */
        private ProAlphaJDBCParserCompanyConfig companyConfig;
        
        /**
         * Running key for addRow. It starts at 0 for each handler and rises once per row, so rows
         * get 0, 1, 2 in the order the database returns them.
         */
        private int rowIndex = 0;

        /** Buchungsbezug */
        private String bookingReference;
        
        /**
         * Konstruktor.
         *
         * @param reportBuilder  Baut Zeilen
         * @param companyConfig  Firmenkonfigurtion
         */
        public DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder, ProAlphaJDBCParserCompanyConfig companyConfig, String bookingReference) {
            this.reportBuilder = reportBuilder;
            this.companyConfig = companyConfig;
            this.bookingReference = bookingReference;
        }

        /**
         * Baut das Statement zu dem JDBC-Quellesystem.
         *
         * @return das Statement
         */
        public String createStatement(boolean includeOrigBelegnr) throws ImportParseException {
                // Table names come from the company config: the booking and booking info tables
                // have defaults there, while the accounts table has none.
                String buchInfo = companyConfig.getBookingInfoTableName();
                String buchungen = companyConfig.getBookingsTableName();
                String konten = companyConfig.getAccountsTableName();
                String desc = companyConfig.getBeschreibungs_Sprache();

                String bookRef = bookingReference;
                String firma = companyConfig.getIdInDataSource();

                // An empty language adds no condition; otherwise only account descriptions in that
                // language are joined, e.g. "D", the default of the company config.
                String desc_s = StringUtil.isEmpty(desc) ? "" : " AND c.Sprache = '" + escapeSqlLiteral(desc) + "' \n";

                // Booking info rows with the given reference and company are matched, except those
                // whose booking text contains Personenkontensammelbuchung. They are joined to
                // booking lines by company and booking number, and to accounts by company and
                // account. DISTINCT merges rows that are equal in all six columns.
                String ln_sql = "SELECT DISTINCT a.BuchungsNummer AS LN_BELEG, \n"
                      + "b.Konto AS LN_KONTONR, \n"
                      + "b.Betrag AS LN_SOLL, \n"
                      + "b.SH_Kennung AS LN_SH_KENNUNG, \n"
                      + " c.Bezeichnung AS LN_KONTOBEZ, \n"
                      + "b.Buchungstext AS LN_BUCHUNGSTEXT FROM %1 a, %2 b, %3 c \n WHERE a.Buchungsbezug = '"
                      + escapeSqlLiteral(bookRef) + "' \n AND a.Firma = '" + escapeSqlLiteral(firma) + "' \n" + " AND a.Buchungstext NOT LIKE '%Personenkontensammelbuchung%' \n "
                      + " AND b.Firma = a.Firma \n AND b.BuchungsNummer = a.Buchungsnummer \n  AND c.Firma = b.Firma \n"
                      + " AND c.Konto = b.Konto \n" + desc_s;
                // %1, %2 and %3 are replaced after the text is built; the percent signs of the
                // LIKE pattern are followed by letters, not digits, so they are left as they are.
                ln_sql = StringUtil.replace(ln_sql, "%1", buchInfo);
                ln_sql = StringUtil.replace(ln_sql, "%2", buchungen);
                ln_sql = StringUtil.replace(ln_sql, "%3", konten);
                System.out.println(ln_sql);
                return ln_sql;
            }

        /**
         * Hinzufügen einer Reihe der <code>externalBookingDetailSimpleTableReport</code> mithilfe der Resultset Zeile
         *
         * @param rs JDBCResultSet
         *
         * @throws SQLException bei Datenbankfehlern
         */
        public boolean handleRow(JDBCResultSet rs) throws SQLException {
            ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowIndex++);

            // Account number and description come from the joined accounts table.
            row.setFibuAccountName(XMLUtil.enhanceName(rs.getString("LN_KONTONR")));
            row.setFibuAccountDescrption(XMLUtil.enhanceName(rs.getString("LN_KONTOBEZ")));

            double sollValue = rs.getDouble("LN_SOLL");

            String indicator = rs.getString("LN_SH_KENNUNG");


            // SH-Kennung, wenn Haben, dann Vorzeichen umdrehen
            // Ein "0" bzw. "false" hier ist ein Haben
            if ("0".equals(indicator.trim()) || StringUtil.equalsIgnoreCase(indicator.trim(), "false")) {
                sollValue = -sollValue;
            }

            // now set the values
            if (sollValue < 0) {
                row.setHabenValue(-sollValue);
            } else {
                row.setSollValue(sollValue);
            }

            row.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));

            // Returns false for every row.
            return false;
        }

        /** Verdoppelt einfache Anführungszeichen für die Verwendung in einem SQL-Stringliteral. */
        private static String escapeSqlLiteral(String value) {
            // Example: ab'c becomes ab''c; null is returned unchanged.
            return value == null ? null : value.replace("'", "''");
        }
    }
}
