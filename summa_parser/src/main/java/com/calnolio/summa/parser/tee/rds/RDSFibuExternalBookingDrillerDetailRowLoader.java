/*
 * Loads the detail lines of one external booking from the RDS database into the inherited report
 * builder. loadExternalBookingDetails first sets the UI context and the company id, then opens a
 * JDBC connection. It asks a DetailCombinationHandler for the SQL built by TeeRdsSqlHelper and
 * feeds each result row to it. Finally it closes the connection and returns createResult. Each row
 * becomes one numbered report row with soll and haben values, account and sub account names and
 * descriptions, and profit center fields.
 */
package com.calnolio.summa.parser.tee.rds;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.parser.externalbooking.jdbc.AbstractJDBCDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;

import ln.base_data.text.Text;

@SuppressWarnings("javadoc")
public class RDSFibuExternalBookingDrillerDetailRowLoader extends AbstractJDBCDetailRowLoader {

    /**
     * Parser context property holding the company list, parsed by Company.fromStringToArray.
     */
    static final String COMPANY_LIST_PROPERTY = "companyList";

    public RDSFibuExternalBookingDrillerDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController userAbortController) {
        super(context, userAbortController);
    }

    /** {@inheritDoc} */
    @Override
    public ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger plogger, UIContext uiContext,
            ExternalBooking externalBooking, String companyName) throws ImportParseException, UserAbortedException {
        // set context
        builder.setUIContext(uiContext);

        // get the company of the booking
        for (Company company : Company.fromStringToArray(this.context.getParserContext().getProperty(COMPANY_LIST_PROPERTY)))
        {
            // The first company whose name equals companyName wins, and its Summa id becomes the
            // builder's company; with no match the builder's company name is left unchanged.
            if (company.getName().equals(companyName))
            {
                builder.setCompanyName(company.getIdInSumma());
                break;
            }
        }

        // create a connection and fill the report builder
        final ParserJDBCConnection conn = new ParserJDBCConnection();
        ParserJDBCDatabaseConfig dbConfig = getParserJDBCDatabaseConfig();
        if (dbConfig == null) {
            // error: details not available, there is no connection data available for this account
            throw new ImportParseException(Text.valueOf("Für dieses Konto können keine Details angezeigt werden, da keine Verbindungsinformationen vorliegen!"));
        }
        // The connection is opened before the handler and statement are built; the finally block
        // closes it whether the query succeeds or throws.
        try {
            conn.open(null, dbConfig);
            AbstractRowLoader.CombinationHandler handler = createDetailCombinationHandler(externalBooking.getID(), conn);
            // The Oracle flag is passed to createStatement, and the adapter wraps the handler so
            // the query hands each row to handleRow.
            conn.executeQuery(null, handler.createStatement(conn.isOracleDriver()),
                    new AbstractRowLoader.JDBCResultSetHandlerAdapter(handler), Text.NIL);
        } catch (ImportParseException e) {
            throw new ImportParseException(e);
        } finally {
            conn.close();
        }
        // createResult runs after the connection is closed, once every row has been handed to the
        // handler.
        return createResult();
    }

    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        // A fresh config is built from the parser context on each call.
        return new ParserJDBCDatabaseConfig(this.context.getParserContext());
    }

    @Override
    protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object messageID, ParserJDBCConnection parserJDBCConnection)throws ImportParseException {
        // The message id is cast to String and used as the booking id in the detail SQL.
        return new DetailCombinationHandler(builder, context, (String) messageID);
    }

    private static SarahAccessBridge getSarahAccessBridge()
    {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
    }

    private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler
    {
        private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
        private ExternalBookingDrillerContext drillerContext;
        private String bookingId;
        /**
         * Numbers rows in arrival order from 0; a new handler per load restarts the count at 0.
         */
        private int rowCount = 0;

        private DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder, ExternalBookingDrillerContext drillerContext, String bookingId)
        {
            this.reportBuilder = reportBuilder;
            this.drillerContext = drillerContext;
            this.bookingId = bookingId;
        }

        @Override
        public String createStatement(boolean isOracleDriver) throws ImportParseException
        {
            TeeRdsSqlHelper sqlHelper = new TeeRdsSqlHelper();
            // The helper is given the driller context before the detail SQL for this booking id is
            // requested.
            sqlHelper.init(drillerContext);
            return sqlHelper.getSQLDetailStatement(bookingId);
        }

        @Override
        public boolean handleRow(JDBCResultSet resultSet) throws SQLException
        {
            // rowCount++ hands the current index to addRow and then advances it, so the first
            // three rows get 0, 1 and 2.
            ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowCount++);
            row.setSollValue(resultSet.getDouble("soll"));
            row.setHabenValue(resultSet.getDouble("haben"));

            row.setFibuAccountName(resultSet.getString("accountName"));
            row.setFibuSubAccountName(resultSet.getString("subAccountName"));
            row.setFibuAccountDescrption(resultSet.getString("accountDescription"));
            row.setFibuSubAccountDescrption(resultSet.getString("subAccountDescription"));

            row.setProfitCenter(resultSet.getString("profitCenterNr"));
            row.setProfitCenterDescrption(resultSet.getString("profitCenterDescription"));
            // Returning false keeps the query loop going, so every row of the result is added.
            return false;
        }
    }
}
