/*
 * Loads the booking rows behind one cell of a Summa report from an Oracle Financials drill-down
 * view for the BB NeD parser. init resolves the company configuration, and the base class uses its
 * database settings. For each data source combination a new OracleCombinationHandler builds one
 * SQL query and turns each result row into a table row. All handlers write into the one report
 * builder created in the constructor, and createResult turns the rows gathered there into the
 * final result. Within a handler, createStatement must run before handleRow, because it sets the
 * flag and company name copied into every row.
 */
package com.calnolio.summa.parser.oraclefinancials.bbned;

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
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSource;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSourceCombination;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil.NumberValueColumn;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil.StringColumn;

/**
 * Erzeugt die Ergebniszeilen für die Datenaufbereitung von Oracle Financials (BB NeD).
 */
public class BBNedOracleFinancialsMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {

    /**
     * Anzahl Buchungsperioden pro Jahr
     */
    private static final byte MONTHS_IN_YEAR = 12;

    /** Zeilenbildner. */
    private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

    /** Konfiguration der Firma */
    private BBNedOracleFinancialsJDBCParserCompanyConfig companyConfig;

    /**
     * Konstruktor.
     *
     * @param context       Kontext für Daten Abfrage
     * @param abortController control that an Abort Exception is thrown if the User want to abort
     * @param statusListener <code>StatusListener</code> for adding status messges to a status message console
     */
    public BBNedOracleFinancialsMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController abortController, StatusListener statusListener) {
        super(context, abortController, statusListener);
        // One builder per loader, shared by every combination handler this loader creates, so the
        // rows of all combinations end up in a single result.
        this.reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
    }

    /**
     * Accepts only the BB NeD Oracle Financials JDBC parser; any other parser ID ends with an
     * ImportParseException before any company config is loaded.
     */
    @Override
    protected void init(SuSaParserAssignmentTableContext saContext, String firmaID) throws ImportParseException {
        if (context.getParserID() == SuSaParserMetaInfo.BB_NED_ORACLE_FINANCIALS_JDBC_PARSER_META_INFO.getID()) {
            BBNedOracleFinancialsJDBCParserConfig parserConfig = new BBNedOracleFinancialsJDBCParserConfig(saContext);
            // The company config is looked up by the firmaID name and cast to the BB NeD type.
            this.companyConfig = (BBNedOracleFinancialsJDBCParserCompanyConfig) parserConfig.getCompanyConfigByName(firmaID);
        } else {
            throw new ImportParseException(UIText.DE("Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
        }
    }

    /**
     * Returns null while init has not set a company config, or when the lookup found none.
     */
    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        return (companyConfig != null) ? companyConfig.getDatabaseConfig() : null;
    }

    /**
     * The connection is not passed on; the handler only builds SQL text and reads the rows handed
     * to it.
     */
    @Override
    protected AbstractRowLoader.CombinationHandler createCombinationHandler(DataSourceCombination dsCombination, ParserJDBCConnection conn) throws ImportParseException {
        return new OracleCombinationHandler(reportBuilder, context, companyConfig, dsCombination);
    }

    /**
     * Builds the result from all rows that the handlers added to the shared builder.
     */
    @Override
    protected ExternalBookingDrillerResult createResult() {
        return reportBuilder.createExternalBookingDrillerResult();
    }

    /**
     * Klasse zur Verarbeitung von Oracle Financials Datenkombinationen.
     */
    private static class OracleCombinationHandler implements AbstractRowLoader.CombinationHandler {

        /** Baut Zeilen */
        private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

        /** Kontext für Daten Abfrage */
        private final ExternalBookingDrillerContext context;

        /** Datenkombination mit Informationen für die Suche */
        private final DataSourceCombination combination;

        /** Firmenkonfiguration */
        private final BBNedOracleFinancialsJDBCParserCompanyConfig companyConfig;

        /** Name der Firma */
        private String companyName;

        /** Actual Flag des Kontos */
        private String flag;

        /** Merker ob Standard Profit Center */
        private boolean standardProfitCenter;

        /**
         * Spalte für Invoice-No
         */
        private StringColumn invoiceNumColumn = new StringColumn("Invoice-No", UIText.DE("Invoice-No"), (byte) 1);

        /**
         * Spalte für Vendor_Name
         */
        private StringColumn partnerNameColumn = new StringColumn("Partnername", UIText.DE("Partnername"), (byte) 1);

        /**
         * Spalte für PO-Number
         */
        private StringColumn poNumberColumn = new StringColumn("PO-Number", UIText.DE("PO-Number"), (byte) 1);

        /**
         * Spalte für Description
         */
        private StringColumn descriptionColumn = new StringColumn("Description", UIText.DE("Description"), (byte) 1);

        /**
         * Spalte für Amount
         */
        private NumberValueColumn amountColumn = new NumberValueColumn("Amount", UIText.DE("Amount"));

        /**
         * Spalte für ActualFlag
         */
        private StringColumn actualFlagColumn = new StringColumn("Actual_Flag", UIText.DE("Actual_Flag"), (byte) 1);

        /**
         * Spalte für Service
         */
        private StringColumn serviceColumn = new StringColumn("Service", UIText.DE("Service"), (byte) 1);

        /**
         * Spalte für Location
         */
        private StringColumn locationColumn = new StringColumn("Location", UIText.DE("Location"), (byte) 1);

        /**
         * Spalte für IC_Transfers
         */
        private StringColumn icTransfersColumn = new StringColumn("IC_Transfers", UIText.DE("IC_Transfers"), (byte) 1);

        /**
         * Spalte für Personnel_ID
         */
        private StringColumn personnelIdColumn = new StringColumn("Personnel_ID", UIText.DE("Personnel_ID"), (byte) 1);


        /**
         * Konstruktor.
         *
         * @param reportBuilder  Baut Zeilen
         * @param context        Kontext für Daten Abfrage
         * @param companyConfig  Firmenkonfiguration
         * @param combination    Datenkombination mit Informationen für die Suche
         */
        public OracleCombinationHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder, ExternalBookingDrillerContext context, BBNedOracleFinancialsJDBCParserCompanyConfig companyConfig, DataSourceCombination combination) {
            this.reportBuilder = reportBuilder;
            this.context = context;
            this.companyConfig = companyConfig;
            this.combination = combination;

            // Each column is registered with the shared builder, and the field is replaced by the
            // instance the builder returns, so later putStringValue and putValue calls use the
            // builder's column object.
            invoiceNumColumn = (StringColumn) this.reportBuilder.registerColumn(invoiceNumColumn);
            partnerNameColumn = (StringColumn) this.reportBuilder.registerColumn(partnerNameColumn);
            poNumberColumn = (StringColumn) this.reportBuilder.registerColumn(poNumberColumn);
            descriptionColumn = (StringColumn) this.reportBuilder.registerColumn(descriptionColumn);
            amountColumn = (NumberValueColumn) this.reportBuilder.registerColumn(amountColumn);
            actualFlagColumn = (StringColumn) this.reportBuilder.registerColumn(actualFlagColumn);
            serviceColumn = (StringColumn) this.reportBuilder.registerColumn(serviceColumn);
            locationColumn = (StringColumn) this.reportBuilder.registerColumn(locationColumn);
            icTransfersColumn = (StringColumn) this.reportBuilder.registerColumn(icTransfersColumn);
            personnelIdColumn = (StringColumn) this.reportBuilder.registerColumn(personnelIdColumn);
        }

        /**
         * Baut das Statement zu dieser Datenquellenkombination.
         *
         * @return der SQL Befehl
         *
         * @throws ImportParseException bei einem beim Datenimport automatisch generierten Gegenkonto.
         */
        public String createStatement(boolean includeOrigBelegnr) throws ImportParseException {
            // Accounts of type "DifferenzGegenkonto" were generated by the import and have no
            // counterpart in the source system, so the drill-down is refused before any SQL is
            // built.
            DataSource acDS = combination.getAccountDataSource();
            String baseAkTyp = acDS.getAttributeValue("baseAccountType");
            if ("DifferenzGegenkonto".equals(baseAkTyp)) {
                throw new ImportParseException(
                    UIText.DE("Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, da es sich um ein beim Datenimport automatisch generiertes Gegenkonto handelt, für das es keine Entsprechung im Vorsystem gibt!"));
            }

            // The profit center number becomes the cost center filter; standardProfitCenter is
            // only ever set to true here and never reset, so it stays true for later calls on the
            // same handler.
            DataSource pcDS = combination.getProfitCenterDataSource();
            String costCenterID = pcDS.getAttributeValue("profitCenterNr");
            if ("profitCenterStandard".equals(costCenterID)) {
                standardProfitCenter = true;
            }
            String projectID = pcDS.getAttributeValue("profitCenterProject");
            String akNr = acDS.getAttributeValue("baseAccountNr");
            // The flag comes from the account data source, not from the query; handleRow writes
            // this same value into the Actual_Flag column of every row.
            flag = acDS.getAttributeValue("flag");

            // welcher Buchungsmonat ist gewählt?
            BookingPeriodRange periodRange = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(), companyConfig.getFirstMonthOfFinancialYear(), MONTHS_IN_YEAR);
            // The selected booking month, the company's first month of the financial year and 12
            // periods per year give a period range; the period numbers of its first and last
            // period become inclusive bounds of the query.
            BookingPeriod startPeriod = periodRange.getFirstBookingPeriod();
            BookingPeriod endPeriod = periodRange.getLastBookingPeriod();

            //erstmal Basis Statement
            String res = "SELECT invoice_num, vendor_name, po_ln_description, po_numbline, amount_sum, service, location, ic_transfers, personnel_id FROM %A WHERE actual_flag <> 'B' AND company_code = %B %C %D AND account_code = '%E' AND period_num >= %F AND period_num <= %G and period_year = %H ORDER BY invoice_num";
            // Placeholders %A to %H are replaced one after another below. The query skips rows
            // whose actual_flag is 'B' and sorts by invoice number. %B is inserted without quotes,
            // so the configured ID must already be valid SQL at that spot.
            res = StringUtil.replace(res, "%A", companyConfig.getDrilldownViewName());
            res = StringUtil.replace(res, "%B", companyConfig.getIdInDataSource());

            // Filter setzen
            String tmp;
            // CostCenter
            // A balance drill-down does not filter by cost center or project; only account,
            // company and periods restrict it.
            if (context.isBalanceDrillDown()) {
                tmp = "";
            } else {
                // Single quotes in the ID are doubled, so a cost center A'1 becomes the literal
                // 'A''1'.
                tmp = "AND costcenter_code = '" + escapeSqlLiteral(costCenterID) + "'";
            }
            // An empty filter just removes %C, leaving extra spaces between the company and
            // account conditions.
            res = StringUtil.replace(res, "%C", tmp);

            // Project ?
            if (context.isBalanceDrillDown()) {
                // Same rule for the project: a balance drill-down drops the filter, otherwise the
                // profit center's project attribute must match exactly.
                tmp = "";
            } else {
                tmp = "AND project = '" + escapeSqlLiteral(projectID) + "'";
            }
            res = StringUtil.replace(res, "%D", tmp);

            // The account number is quoted and escaped like the cost center and project values.
            res = StringUtil.replace(res, "%E", escapeSqlLiteral(akNr));
            // Both bounds are inclusive: a range from period 1 to 3 keeps period_num 1, 2 and 3.
            res = StringUtil.replace(res, "%F", startPeriod.getPeriod() + "");
            res = StringUtil.replace(res, "%G", endPeriod.getPeriod() + "");
            // Only the start period's fiscal year is used, so both period bounds are matched
            // within that single year.
            res = StringUtil.replace(res, "%H", startPeriod.getFiscalYear() + "");
            // Stored for handleRow, which attaches it to every row; if handleRow ran first it
            // would attach null.
            this.companyName = companyConfig.getName();
            return res;
        }

        /**
         * Hinzufügen einer Reihe der <code>ExternalBookingDrillerResultSimpleTableReport</code> mithilfe der Resultset Zeile
         *
         * @param rs JDBCResultSet
         *
         * @throws SQLException bei Datenbankfehlern
         */
        public boolean handleRow(JDBCResultSet rs) throws SQLException {
            // Erstmal den richtigen Primary key finden
            ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) this.reportBuilder.addRow(rs.getString("invoice_num"));
            // The row is keyed by the invoice number, which is also shown in the Invoice-No
            // column; text values pass through XMLUtil.enhanceName before they are stored.
            row.putStringValue(invoiceNumColumn, XMLUtil.enhanceName(rs.getString("invoice_num")));
            row.putStringValue(partnerNameColumn, XMLUtil.enhanceName(rs.getString("vendor_name")));
            row.putStringValue(poNumberColumn, XMLUtil.enhanceName(rs.getString("po_numbline")));
            row.putStringValue(descriptionColumn, XMLUtil.enhanceName(rs.getString("po_ln_description")));

            double amount = rs.getDouble("amount_sum");

            // When the account node of the context asks for inverted view values, the sign flips,
            // e.g. an amount_sum of 150.0 is shown as -150.0.
            if (BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account"))) {
                amount = -1.0 * amount;
            }
            row.putValue(amountColumn, amount);

            // The same value goes into every row of this handler: the account flag captured in
            // createStatement.
            row.putStringValue(actualFlagColumn, flag);
            row.putStringValue(serviceColumn, XMLUtil.enhanceName(rs.getString("service")));
            row.putStringValue(locationColumn, XMLUtil.enhanceName(rs.getString("location")));
            row.putStringValue(icTransfersColumn, XMLUtil.enhanceName(rs.getString("ic_transfers")));
            row.putStringValue(personnelIdColumn, XMLUtil.enhanceName(rs.getString("personnel_id")));
            // The company name is stored as a property that is not shown in the table.
            row.addNonViewProperty("companyName", this.companyName, 0);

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
