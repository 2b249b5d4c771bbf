/*
 * Loads drill-down detail rows for the BBNed Oracle Financials JDBC parser. init must run first:
 * it checks that the assignment context belongs to that parser and looks up the company's settings
 * by its SuSa company ID. Those settings then supply the database configuration and the company
 * ID. Detail queries go through a small combination handler that supplies a fixed SQL statement.
 */
package com.calnolio.summa.parser.oraclefinancials.bbned;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;

public class BBNedOracleFinancialsDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

    /**
     * Null until init succeeds.
     */
    private BBNedOracleFinancialsJDBCParserCompanyConfig companyConfig;

    protected BBNedOracleFinancialsDetailRowLoader(ExternalBookingDrillerContext externalBookingDrillerContext, UserAbortController controller) {
        super(externalBookingDrillerContext, controller);
    }

    /**
     * Checks the parser ID on the inherited context and reads the company config from the context
     * that is passed in. Any other parser ID fails with an ImportParseException.
     */
    protected void init(SuSaParserAssignmentTableContext context, String companyIdInSumma) throws ImportParseException {
        try {
            if (this.context.getParserID() == SuSaParserMetaInfo.BB_NED_ORACLE_FINANCIALS_JDBC_PARSER_META_INFO.getID()) {
                this.companyConfig = (BBNedOracleFinancialsJDBCParserCompanyConfig)(new BBNedOracleFinancialsJDBCParserConfig(context)).getCompanyConfigByName(companyIdInSumma);
            } else {
                throw new ImportParseException(UIText.DE("Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
            }
        } catch (ImportParseException e) {
            throw passThroughException(e);
        }
    }

    /**
     * Requires init to have run, because it reads from companyConfig.
     */
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        return this.companyConfig.getDatabaseConfig();
    }

    /**
     * Returns an empty string while no company config is loaded, for example before init.
     */
    protected String getCompanyIDInSumma() {
        return this.companyConfig != null ? this.companyConfig.getIdInSumma() : "";
    }

    /**
     * Ignores the loading criterion and the connection and returns a new handler on each call.
     */
    protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object loadingCriterium, ParserJDBCConnection c) throws ImportParseException {
        return new UserTablesCombinationHandler();
    }

    private static ImportParseException passThroughException(ImportParseException e) {
        return e;
    }

    private static class UserTablesCombinationHandler implements AbstractRowLoader.CombinationHandler {
        public UserTablesCombinationHandler() {
        }

        /**
         * Returns the same statement whether or not detailsOnly is set.
         */
        public String createStatement(boolean detailsOnly) throws ImportParseException {
            return "select ini_trans from user_tables";
        }

        public boolean handleRow(JDBCResultSet rs) throws SQLException {
            return false;
        }
    }
}
