/*
 * Builds the master list of an Exact drill-down: the individual bookings behind one account value
 * for a booking month, optionally narrowed to one cost centre. init resolves the
 * ExactCompanyConfig, and createCombinationHandler then creates one MasterCombinationHandler per
 * data source combination. Each handler builds an SQL statement over the MVZ/KSt/AS, accounts and
 * cost centre tables, then copies each result row into the shared report builder. createResult
 * turns everything collected there into the drill-down result. init must run before handlers or
 * the database config are requested, and each handler's createStatement must run before its
 * handleRow.
 */
package com.calnolio.summa.parser.exact;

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
import com.calnolio.summa.parser.util.Item;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Klasse zum Laden von Ergebniszeilen aus einer SuSa-Datenquelle.
 * Genauer: Klasse, welche die Ergebniszeilen für Exact-Datenquellen lädt und diese dem
 * Aufrufer über den CombinationHandler zurückliefert.
 * Sie ist eine Unterklasse von {@link AbstractJDBCParserCompanyConfigMasterRowLoader}
 * 
 */

public class ExactMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader
{

    /**
     * Passed as the period count when the booking month is turned into a BookingPeriodRange.
     */
    private static final int FISCAL_PERIOD_COUNT = 13;

    
    /** Report builder for the result. */
    private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

    /** konkrete CompanyConfig. */
    private ExactCompanyConfig companyConfig;

    /**
     * Erzeugt eine neue Instanz für den in {@code context} bezeichneten Exportvorgang.
     * Außerdem wird ein {@link ExternalBookingDrillerResultSimpleTableReportBuilder}
     * für den Aufbau des Ergebnisdatenobjektes angelegt.
     * 
     * @param context Kontext
     * @param controller Abbruch-Steuerung
     * @param statusListener Statusobjekt zum Setzen der jeweils aktuellen Bearbeitungsanteile.
     */
    ExactMasterRowLoader(final ExternalBookingDrillerContext context,
                                       final UserAbortController controller,
                                       final StatusListener statusListener)
    {
        // The report builder is created once per loader, so rows from all combinations accumulate
        // in it until createResult is called.
        super(context, controller, statusListener);
        this.reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(
            context);
    }

    /**
     * Erzeugt einen neuen Combinationhandler für dieses Modul.
     */
    @Override
    protected AbstractRowLoader.CombinationHandler createCombinationHandler(final ExternalBookingDrillerContext.DataSourceCombination combination,
                                                                            final ParserJDBCConnection conn)
    {
        // Each handler receives the shared report builder and the company config as it is at this
        // moment, so init has to have run first.
        return new ExactMasterRowLoader.MasterCombinationHandler(reportBuilder, context,
            companyConfig, combination);
    }

    /**
     * Returns the JDBC Database config.
     */
    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig()
    {
        // Returns null rather than failing while no company config has been loaded.
        return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
    }

    @Override
    protected ExternalBookingDrillerResult createResult()
    {
        return reportBuilder.createExternalBookingDrillerResult();
    }

    /**
     * Lädt die Firmenkonfiguration des Exact-Parsers.
     */
    @Override
    protected void init(final SuSaParserAssignmentTableContext finSysAssignmentTbl,
                        final String finSysCompanyName) throws ImportParseException
    {
        try
        {
            // Only the Exact JDBC parser ID is accepted, because the company config is read
            // through ExactParserConfig and cast to ExactCompanyConfig.
            if (this.context.getParserID() == SuSaParserMetaInfo.EXACT_JDBC_PARSER_META_INFO.getID())
            {
                final ParserConfig config = new ExactParserConfig(finSysAssignmentTbl);

                this.companyConfig = (ExactCompanyConfig) config.getCompanyConfigByName(finSysCompanyName);
            }
            else
                throw new ImportParseException(UIText.DE("Der gew\u00e4hlte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
        }
        catch (final ImportParseException e)
        {
            throw e;
        }
    }

    /**
     * Erzeugt einen SQL-Ausdruck-Teil um zu spezifizieren,
     * welche Transaktionen aus dem MVZ Datenbestand ausgenommen werden sollen.
     * 
     * @param excludedTransTypes Filter für Transaktionstypen
     * @return SQL-Teil zum Ausschluss von bestimmten Transaktionstypen.
     */
    private static String buildExcludedTransTypesFilter(final Item[] excludedTransTypes)
    {
        // A null or empty list yields an empty string, so the %4 placeholder simply disappears
        // from the statement.
        if (excludedTransTypes == null || excludedTransTypes.length == 0)
            return "";

        // The leading AND lets the result be appended directly after the existing WHERE
        // conditions.
        StringBuilder builder = new StringBuilder(" AND ");
        // Only the last item omits the trailing AND. For items A and B the result is " AND  NOT
        // transtype='A' AND  NOT transtype='B' ". The column is unqualified, so it has to be
        // unambiguous across the joined tables.
        for (int i = 0; i < excludedTransTypes.length; i++)
            if (i == excludedTransTypes.length - 1)
            	builder.append(" NOT transtype=").append("'").append(escapeLiteral(excludedTransTypes[i].getValue())).append("' ");
            else
            	builder.append(" NOT transtype=").append("'").append(escapeLiteral(excludedTransTypes[i].getValue())).append("' AND ");
        return builder.toString();
    }

    /** Doubles single quotes so that a value can be placed inside an SQL string literal. */
    private static String escapeLiteral(final String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Eine Unterklasse von {@link AbstractRowLoader.CombinationHandler}.
     * Sie verwaltet die Umwandlung von Zeilen in eigene
     * {@link ExternalBookingDrillerResultSimpleTableReportBuilder.Row} Objekte.  
     */
    private static class MasterCombinationHandler implements AbstractRowLoader.CombinationHandler
    {

        /**
         * balanceDrillDown, profitCenterStandard and companyName are set in createStatement and
         * read in handleRow. profitCenterStandard is only ever set to true, never reset.
         */
        private boolean balanceDrillDown;
        private boolean profitCenterStandard;
        private String companyName;
        private final ExactCompanyConfig companyConfig;
        private final ExternalBookingDrillerContext.DataSourceCombination combination;
        private final ExternalBookingDrillerContext drillerContext;
        private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

        /**
         * Creates a new instance.
         * 
         * @param reportBuilder the external booking master report builder.
         * @param drillerContext the driller context.
         * @param companyConfig the Exact company configuration.
         * @param combination auszuwertende Kombination aus Spalte und Periode
         */
        MasterCombinationHandler(
                                 final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
                                 final ExternalBookingDrillerContext drillerContext,
                                 final ExactCompanyConfig companyConfig,
                                 final ExternalBookingDrillerContext.DataSourceCombination combination)
        {
            this.reportBuilder = reportBuilder;
            this.drillerContext = drillerContext;
            this.companyConfig = companyConfig;
            this.combination = combination;
        }
        
        @Override
        public String createStatement(final boolean isClob) throws ImportParseException
        {
            final ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
            
            // The value profitCenterStandard selects the statement without cost centre
            // restriction; any other value is used as the kstplcode to filter by.
            final String profitCenterNr = combination.getProfitCenterDataSource().getAttributeValue("profitCenterNr");
            if ("profitCenterStandard".equals(profitCenterNr))
            	profitCenterStandard = true;
            
            balanceDrillDown = drillerContext.isBalanceDrillDown();
            companyName = companyConfig.getName();
            
            final String baseAccountNr = accountDataSource.getAttributeValue("baseAccountNr");
            
            // The booking month is combined with the company's first month of the financial year.
            // The statement uses the period numbers of the range's first and last periods and
            // takes the fiscal year from the first period only.
            BookingPeriodRange range = BookingPeriod.toBookingPeriodRange(
            							drillerContext.getBookingMonth(),
            							companyConfig.getFirstMonthOfFinancialYear(), FISCAL_PERIOD_COUNT);

            // The standard branch joins MVZ rows (%1) to accounts (%2) only. Unless this is a
            // balance drill-down, it also keeps just rows with a null or blank cost centre when
            // the company considers profit centres. The other branch also joins the cost centre
            // table (%3) and filters on the given cost centre. Account numbers are compared
            // trimmed, but the join on reknr compares them untrimmed.
            final String stmt = (profitCenterStandard ?
            					"SELECT %1.bkstnr AS LN_BELEG, %1.datum AS LN_BELEGDATUM, %1.reknr AS LN_KONTONR, %1.bdr_hfl AS LN_SOLL, "
            					+ "%1.oms25 AS LN_BUCHUNGSTEXT, %2.oms25_0 AS LN_KONTOBEZ"
            					+ " FROM %1, %2"
            					+ " WHERE %1.companycode = '" + escapeLiteral(companyConfig.getIdInDataSource())+"'"
            					+ " AND LTRIM(RTRIM(%1.reknr)) = '" + escapeLiteral(baseAccountNr)+"'"
            					+ " AND %1.periode >= " + range.getFirstBookingPeriod().getPeriod() + ""
            					+ " AND %1.periode <= " + range.getLastBookingPeriod().getPeriod() + ""
            					+ " AND %1.bkjrcode = " + range.getFirstBookingPeriod().getFiscalYear() + ""
            					+ " AND %1.reknr = %2.reknr %4 "
            					+ (!balanceDrillDown && companyConfig.isConsiderProfitCenter() ?
            				    		"AND (%1.kstplcode is null OR LTRIM(RTRIM(%1.kstplcode)) = '')" : "")
            				    :	"SELECT %1.bkstnr AS LN_BELEG, %1.datum AS LN_BELEGDATUM, %1.reknr AS LN_KONTONR, %1.kstplcode AS LN_KOSTENSTELLE, "
            				    	+ "%3.oms25_0 AS LN_KST_BEZ, %1.bdr_hfl AS LN_SOLL, %1.oms25 AS LN_BUCHUNGSTEXT, %2.oms25_0 AS LN_KONTOBEZ"
            				    	+ " FROM %1, %2, %3"
            				    	+ " WHERE %1.companycode = '" + escapeLiteral(companyConfig.getIdInDataSource()) + "'"
            				    	+ " AND LTRIM(RTRIM(%1.reknr)) = '" + escapeLiteral(baseAccountNr)+"'"
            				    	+ " AND %1.kstplcode = '" + escapeLiteral(profitCenterNr) + "'"
            				    	+ " AND %1.periode >= " + range.getFirstBookingPeriod().getPeriod() + ""
            				    	+ " AND %1.periode <= " + range.getLastBookingPeriod().getPeriod() + ""
            				    	+ " AND %1.bkjrcode = " + range.getFirstBookingPeriod().getFiscalYear() + ""
            				    	+ " AND %1.reknr = %2.reknr"
            				    	+ " AND %1.kstplcode = %3.kstplcode %4");

            // Placeholders are replaced in order from %1 to %4; the exclusion filter goes in last,
            // so its own text is not searched for %1 to %3. In the standard branch there is no %3,
            // so that replacement changes nothing.
            return StringUtil.replace(
            						StringUtil.replace(
            							StringUtil.replace(
            								StringUtil.replace(stmt,
            												   "%1",
            												   companyConfig.getMvzKStAsTable()),
                												   "%2",
                												   companyConfig.getSachkontenTable()),
                												   "%3",
                												   companyConfig.getKostenstellenTable()),
                												   "%4",
                												   buildExcludedTransTypesFilter(companyConfig.getExcludedMvzTransTypes()));
        }
        
          
        /**
         * Übernimmt eine Ergebniszeile in den Report.
         */
    	@Override
        
        public boolean handleRow(final JDBCResultSet rs) throws SQLException
        {
            // Rows are keyed by the booking number from LN_BELEG.
            final ExternalBookingDrillerResultSimpleTableReportBuilder.Row newRow =
                    (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(rs.getString("LN_BELEG"));

            newRow.setBeleg(XMLUtil.enhanceName(rs.getString("LN_BELEG")));
            newRow.setBelegDatum(rs.getDay("LN_BELEGDATUM"));
            
            newRow.setFibuAccountName(XMLUtil.enhanceName(rs.getString("LN_KONTONR")));
            newRow.setFibuAccountDescription(XMLUtil.enhanceName(rs.getString("LN_KONTOBEZ")));
            newRow.setBookingText(XMLUtil.enhanceName(rs.getString("LN_BUCHUNGSTEXT")));
            
            // Wert
            double value = rs.getDouble("LN_SOLL");
            // LN_SOLL is negated when the account dimension asks for an inverted view, so 100.0
            // becomes -100.0.
            if (BookingUtil.invertViewValue((AccountTreeDataNode) (Object) drillerContext
                    .getDimension("account")))
            {
                value *= -1;
            }
            newRow.setValue(value);
            
            // LN_KOSTENSTELLE and LN_KST_BEZ exist only in the non-standard statement, so the
            // profitCenterStandard guard keeps them from being read from the standard one. In a
            // balance drill-down they are selected but left unset.
            if ((!balanceDrillDown) && (!profitCenterStandard))
            {
                newRow.setProfitCenterName(XMLUtil.enhanceName(rs
                        .getString("LN_KOSTENSTELLE")));
                newRow.setProfitCenterDescription(XMLUtil.enhanceName(rs
                        .getString("LN_KST_BEZ")));
            }

            // Attaches the company name from the config, captured in createStatement, to every
            // row.
            newRow.addNonViewProperty("companyName", this.companyName,
                    0);

            return false;
        }
    }
}
