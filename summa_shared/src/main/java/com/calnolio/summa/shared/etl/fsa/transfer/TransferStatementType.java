/*
 * Builds the prepared statements the transfer runs on the Bundle, FinancialPosting,
 * FinancialPostingLine, OpeningBalance, StatisticValue, Attribute and LastFinancialPosting tables,
 * using the JDBCConnection factory methods. Each constant overrides createStatement with one
 * factory call. Query and update factories take the table and two column lists. Delete factories
 * take one key list, and insert factories take one list of columns to fill. The shared
 * bundleCodeList supplies the single BundleCode column wherever only that column is needed.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Prepared statements used by the transfer on the bundle, posting and related tables.
 */
enum TransferStatementType {

    /**
     * Passes BundleCode as the first list. The second list is the four-column key of legal entity,
     * adjustment level, data level and fiscal year, the same key the LastFinancialPosting
     * statements use.
     */
    BUNDLE_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "Bundle",
                    TransferStatementType.bundleCodeList,
                    Arrays.asList("LegalEntityCode",
                            "AdjustmentLevelCode",
                            "DataLevelCode", "FiscalYear"));
        }
    },
    /**
     * Uses the same table and first list as POSTING_IS_EMPTY_QUERY but adds Period next to
     * BundleCode in the second list.
     */
    POSTING_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "FinancialPosting", Arrays.asList("FinancialPostingCode"),
                    Arrays.asList("BundleCode",
                            "Period"));
        }
    },
    /**
     * Its second list is BundleCode alone.
     */
    POSTING_IS_EMPTY_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "FinancialPosting", Arrays.asList("FinancialPostingCode"),
                    TransferStatementType.bundleCodeList);
        }
    },
    /**
     * Uses bundleCodeList for both column lists, as STATISTICVALUE_IS_EMPTY_QUERY does for its own
     * table.
     */
    OPENINGBALANCE_IS_EMPTY_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "OpeningBalance", TransferStatementType.bundleCodeList,
                    TransferStatementType.bundleCodeList);
        }
    },
    STATISTICVALUE_IS_EMPTY_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "StatisticValue", TransferStatementType.bundleCodeList,
                    TransferStatementType.bundleCodeList);
        }
    },
    /**
     * Deletes FinancialPostingLine rows keyed on bundle and posting code, while its per-period
     * counterpart keys on bundle and period. DELETE_POSTING_UPDATE and
     * DELETE_POSTING_PER_PERIOD_UPDATE use the same two key pairs on FinancialPosting.
     */
    DELETE_POSTINGLINE_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "FinancialPostingLine", Arrays.asList("BundleCode",
                    "FinancialPostingCode"));
        }
    },
    DELETE_POSTINGLINE_PER_PERIOD_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "FinancialPostingLine", Arrays.asList("BundleCode",
                    "Period"));
        }
    },
    DELETE_POSTING_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "FinancialPosting", Arrays.asList("BundleCode",
                    "FinancialPostingCode"));
        }
    },
    DELETE_POSTING_PER_PERIOD_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "FinancialPosting", Arrays.asList("BundleCode",
                    "Period"));
        }
    },
    /**
     * Keyed on BundleCode alone, the same single key DELETE_OPENINGBALANCE_UPDATE uses.
     */
    DELETE_BUNDLE_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "Bundle",
                    TransferStatementType.bundleCodeList);
        }
    },
    /**
     * Has DataType as its first list and AttributeCode as the only column of its second.
     */
    ATTRIBUTE_TYPE_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "Attribute",
                    Arrays.asList("DataType"),
                    Arrays.asList("AttributeCode"));
        }
    },
    /**
     * Keyed on three columns, so a caller binds bundle code, period and statistic value category
     * code at indices 0 to 2 in that order.
     */
    DELETE_STATISTICVALUE_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "StatisticValue", Arrays.asList(
                    "BundleCode", "Period",
                    "StatisticValueCategoryCode"));
        }
    },
    DELETE_OPENINGBALANCE_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createDeleteStatement(log, "OpeningBalance",
                    TransferStatementType.bundleCodeList);
        }
    },
    /**
     * Nine insert columns are bound in this order, from BundleCode through Description.
     */
    INSERT_BUNDLE_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createInsertStatement(log, "Bundle", Arrays.asList(
                    "BundleCode", "LegalEntityCode",
                    "AdjustmentLevelCode", "DataLevelCode",
                    "FiscalYear", "CreationDateTime",
                    "Creator", "ETLProcessName",
                    "Description"));

        }
    },
    /**
     * Eleven insert columns. FinancialPostingCode follows BundleCode and Period comes third, so
     * parameter binding must follow this order.
     */
    INSERT_POSTING_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createInsertStatement(log, "FinancialPosting", Arrays.asList(
                    "BundleCode", "FinancialPostingCode",
                    "Period", "DataSourcePostingCode",
                    "DataSourcePostingDate", "DocumentCode",
                    "DocumentDate", "CreationDate",
                    "Creator", "Description",
                    "DMSCode"));
        }
    },
    /**
     * Has LastFinancialPostingID as its first list and the four-column bundle key as its second.
     * The insert constant below writes those four columns plus the ID.
     */
    LASTFINANCIALPOSTINGID_QUERY {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createQueryStatement(log, "LastFinancialPosting",
                    Arrays.asList("LastFinancialPostingID"),
                    Arrays.asList("LegalEntityCode",
                            "AdjustmentLevelCode",
                            "DataLevelCode", "FiscalYear"));
        }
    },
    INSERT_LASTFINANCIALPOSTINGID_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createInsertStatement(log, "LastFinancialPosting", Arrays.asList("LegalEntityCode",
                    "AdjustmentLevelCode", "DataLevelCode",
                    "FiscalYear", "LastFinancialPostingID"));
        }
    },
    /**
     * The first list holds the one column to set, bound at index 0, and the four key columns
     * follow at 1 to 4. This is the same set-then-key order UpdateAttributeOperation binds for its
     * update statement.
     */
    UPDATE_LASTFINANCIALPOSTINGID_UPDATE {
        @Override
        JDBCPreparedStatement createStatement(final ProcessLogger log,
                                              final JDBCConnection conn) throws SQLException, UserAbortedException {
            return conn.createUpdateStatement(log, "LastFinancialPosting", Arrays.asList("LastFinancialPostingID"),
                    Arrays.asList("LegalEntityCode",
                            "AdjustmentLevelCode", "DataLevelCode",
                            "FiscalYear"));
        }
    };

    /**
     * Constant bodies read bundleCodeList only when createStatement runs, after class
     * initialization. Because the field is declared after the constants, a constant's constructor
     * that touched it would still see null.
     */
    abstract JDBCPreparedStatement createStatement(final ProcessLogger log,
                                                   final JDBCConnection conn) throws SQLException, UserAbortedException;

    /**
     * Column list holding only the bundle code.
     */
    private static List<String> bundleCodeList = Collections.singletonList("BundleCode");
}
