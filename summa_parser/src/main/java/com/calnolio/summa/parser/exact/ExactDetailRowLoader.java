/*
 * Loads the individual rows of one Exact booking for a drill-down. init resolves the
 * ExactCompanyConfig for the named company, and createDetailCombinationHandler then wraps a
 * booking-number key in a DetailCombinationHandler. That handler queries the MVZ/KSt/AS table by
 * company code and booking number and turns each result row into a detail report row with account,
 * debit or credit amount, cost centre and booking text. init must fill companyConfig before a
 * handler or the database config is requested.
 */
package com.calnolio.summa.parser.exact;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

public class ExactDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader
{

    /**
     * Stays null until init succeeds; every handler created afterwards reuses this same instance.
     */
    private ExactCompanyConfig companyConfig;

    ExactDetailRowLoader(final ExternalBookingDrillerContext context, final UserAbortController controller)
    {
        super(context, controller);
    }
    
    @Override
    protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(
            final Object key, final ParserJDBCConnection connection)
    {
        // The drill-down key is cast to String and used as the booking number, so a key of any
        // other type fails here with a ClassCastException.
        return new DetailCombinationHandler(builder, companyConfig, (String) key);
    }

    @Override
    protected void init(final SuSaParserAssignmentTableContext finSysAssignmentTbl, final String finSysCompanyName)
            throws ImportParseException
    {

        try
        {
            // Only the Exact JDBC parser ID is accepted, because the assignment table is read as
            // an ExactParserConfig and its company config is cast to ExactCompanyConfig.
            if (this.context.getParserID() == SuSaParserMetaInfo.EXACT_JDBC_PARSER_META_INFO.getID())
            {

                final ParserConfig config = new ExactParserConfig(finSysAssignmentTbl);
                companyConfig = (ExactCompanyConfig) config.getCompanyConfigByName(finSysCompanyName);

            }
            else
            {
                throw new ImportParseException(UIText.DE("Der gew\u00e4hlte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
            }
        }
        catch (final ImportParseException e)
        {
            throw e;
        }
    }
    
    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig()
    {
        return companyConfig.getDatabaseConfig();
    }

    @Override
    protected String getCompanyIDInSumma()
    {
        // Falls back to an empty ID when init has not set a company config.
        return companyConfig != null ? companyConfig.getIdInSumma() : "";
    }

    /** Doubles single quotes so that a value can be placed inside an SQL string literal. */
    private static String escapeLiteral(final String value)
    {
        // For example, it's becomes it''s; a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler
    {

        private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;

        private ExactCompanyConfig companyConfig;

        /**
         * Post-incremented for each row, so the first row is added under key 0, the next under 1,
         * and so on.
         */
        private int rowCount = 0;
        
        private String bookingNumber;

        /**
         * Creates a new instance.
         * 
         * @param reportBuilder the external booking detail report builder.
         * @param companyConfig the Exact company configuration.
         * @param bookingNumber the booking number to load the rows for.
         */
        DetailCombinationHandler(
                final ExternalBookingDetailSimpleTableReportBuilder reportBuilder, final ExactCompanyConfig companyConfig,
                final String bookingNumber)
        {
            this.reportBuilder = reportBuilder;
            this.companyConfig = companyConfig;
            this.bookingNumber = bookingNumber;
        }

        @Override
        public String createStatement(final boolean isClob) throws ImportParseException
        {
            // Each %1 is replaced by the MVZ/KSt/AS table name; company code and booking number
            // pass through escapeLiteral before they are quoted.
            return StringUtil.replace("SELECT %1.bkstnr AS LN_BELEG, %1.datum AS LN_BELEGDATUM, %1.reknr AS LN_KONTONR, %1.kstplcode AS LN_KOSTENSTELLE, "
                    + "%1.bdr_hfl AS LN_SOLL, %1.oms25 AS LN_BUCHUNGSTEXT"
                    + " FROM %1 "
                    + " WHERE %1.companycode = '" + escapeLiteral(companyConfig.getIdInDataSource()) + "'"
                    + " AND %1.bkstnr = '" + escapeLiteral(bookingNumber) +"'", "%1", companyConfig.getMvzKStAsTable());
        }

        @Override
        public boolean handleRow(final JDBCResultSet resultSet) throws SQLException
        {
            // Each call adds a new row, so a booking that returns five records gives five rows
            // under keys 0 to 4.
            final ExternalBookingDetailSimpleTableReportBuilder.Row row =
                    (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowCount++);

            row.setFibuAccountName(XMLUtil.enhanceName(resultSet.getString("LN_KONTONR")));
            
            // negative amounts are shown as credit, all others as debit
            final double value = resultSet.getDouble("LN_SOLL");
            // For example, -12.5 is set as Haben 12.5. Both 0.0 and 7.0 go to Soll unchanged.
            if (value < 0.0)
                row.setHabenValue(-value);
            else
                row.setSollValue(value);
            
            row.setProfitCenter(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENSTELLE")));
        
            
            row.setBookingText(XMLUtil.enhanceName(resultSet.getString("LN_BUCHUNGSTEXT")));
            
            // Returns false for every row.
            return false;
        }
    }

}
