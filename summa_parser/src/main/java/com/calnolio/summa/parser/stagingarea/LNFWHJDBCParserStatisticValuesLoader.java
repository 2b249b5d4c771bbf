/*
 * Loads summed statistic values for one category from the staging database and hands each row to
 * the script parser. A first query reads the category's period type, which decides whether the
 * import type is allowed and whether the whole year is loaded. A second query is then built from
 * the configured dimensions. It joins bundles with statistic values and sums debit and credit per
 * dimension combination, fiscal year and period. StatisticValueRowHandler turns each result row
 * into one ScriptParserHandler.addValue call, using the column aliases chosen while building the
 * query and the wholeYear flag.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;

import java.sql.SQLException;
import java.util.List;

import ln.base_data.exception.LNSQLException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

public class LNFWHJDBCParserStatisticValuesLoader {

    private final ProcessLogger processLogger;
    private final ScriptParserHandler scriptParserHandler;
    private final ScriptParserHandler.SuSaImportCombination importCombination;
    private final LNFWHJDBCParserImportContext importContext;
    private final List<DimensionContainer> dimensionContainers;
    private final String categoryCode;
    /**
     * Set only inside loadStatisticValues and read by StatisticValueRowHandler; nothing here
     * resets it to false, so once set it stays set for later calls on the same loader.
     */
    private boolean wholeYear;

    LNFWHJDBCParserStatisticValuesLoader(
            final ProcessLogger processLogger,
            final ScriptParserHandler scriptParserHandler,
            final ScriptParserHandler.SuSaImportCombination importCombination,
            final LNFWHJDBCParserImportContext importContext,
            final List<DimensionContainer> dimensionContainerList,
            final String categoryCode) {

        this.processLogger = processLogger;
        this.scriptParserHandler = scriptParserHandler;
        this.importCombination = importCombination;
        this.importContext = importContext;

        this.dimensionContainers = dimensionContainerList;
        this.categoryCode = categoryCode;
    }

    /**
     * Runs the period-type check first, because that check sets wholeYear, which drives both the
     * period range of the main query and the period written for each row.
     */
    void loadStatisticValues(final JDBCConnection connection,
                             final String adjustmentCode,
                             final String dataLevelCode) throws ImportParseException, UserAbortedException {

        // determine the period type for the specified category of statistic values
        String categoryQuery = "SELECT "
                + JDBCConstants.quoteIdentifier("StatisticValuePeriodType") + " FROM "
                + connection.enhanceTableName(JDBCConstants.quoteIdentifier("StatisticValueCategory")) + " WHERE "
                + JDBCConstants.quoteIdentifier("StatisticValueCategoryCode") + connection.getStringEqualityOperator()
                + JDBCConstants.quoteLiteral(categoryCode);

        // Raises an error when the period type column is null or blank, and records whether any
        // returned row reads "instant".
        InstantPeriodTypeHandler categoryTypeHandler = new InstantPeriodTypeHandler(processLogger);
        JDBCResultSet categoryResultSet;
        try {
            categoryResultSet = connection.executeQuery(processLogger, QueryContext.create(categoryQuery));
        } catch (SQLException e) {
            // SQL failures from either query reach the caller as ImportParseException.
            throw new ImportParseException(e);
        }
        MutableInputDataRow categoryRow = new MutableInputDataRow(categoryResultSet.getDataRowMetaData());
        categoryTypeHandler.handleResultSet(categoryResultSet, categoryRow);

        // When the category query returns no rows, the flag stays false and the category is
        // handled as non-INSTANT.
        if (categoryTypeHandler.hasInstantPeriodType()) {

            // import type 2 (actual) is not supported for INSTANT period type
            if (importContext.getImportType() == SuSaDocument.TYPE_VERKEHRSZAHLEN) {
                // INSTANT values are rejected for TYPE_VERKEHRSZAHLEN and TYPE_AUTOBOOKING; every
                // other import type continues without setting wholeYear.
                throw new ImportParseException(
                        UIText.textDE("Die Importart '%1' wird für den Import von statistischen Werten vom Typ 'INSTANT'"
                                + " (Kategorie '%2') nicht unterstützt. Bitte wählen Sie eine andere Importart!")
                                .param("%1", Text.valueOf(LNFWHImportType.DURATION.toString()))
                                .param("%2", Text.valueOf(categoryCode)).build());
            }

            // import type 1 is not supported for INSTANT period type
            if (importContext.getImportType() == SuSaDocument.TYPE_AUTOBOOKING) {
                throw new ImportParseException(
                        UIText.textDE("Die Importart '%1' wird für den Import von statistischen Werten vom Typ 'INSTANT'"
                                + " (Kategorie '%2') nicht unterstützt. Bitte wählen Sie eine andere Importart!")
                                .param("%1", Text.valueOf(LNFWHImportType.DURATION_AUTOBOOKING.toString()))
                                .param("%2", Text.valueOf(categoryCode)).build());
            }
        }
        // set 'whole year' flag for non-INSTANT period type and import types 4 and 3
        else if (importContext.getImportType() == SuSaDocument.TYPE_ANALYSIS_SALDO
                || importContext.getImportType() == SuSaDocument.TYPE_SUSA_SALDO) {
            // For non-INSTANT categories with TYPE_ANALYSIS_SALDO or TYPE_SUSA_SALDO, values are
            // loaded from the start of the year.
            wholeYear = true;
        }

        // fill SQL column parts from current config
        int year = importContext.getYear();
        // Example: first period 3 and last period 5 query periods 3 to 5 normally, but 0 to 5 when
        // wholeYear is set (periods start at zero).
        int firstPeriod = wholeYear ? 0 : importContext.getFirstPeriod();
        int lastPeriod = importContext.getLastPeriod();
        // Each selected dimension appends "s.<column> AS <alias>, " here and "s.<column>," to the
        // GROUP BY; the fixed columns added later close both lists.
        StringBuilder fromClauseRest = new StringBuilder("SELECT");
        StringBuilder groupByClauseRest = new StringBuilder("\nGROUP BY");

        for (final DimensionContainer dcon : dimensionContainers) {
            String dimensionColumnName = JDBCConstants.quoteIdentifier(
                    FWHConstants.createDimensionColumnName(dcon.getCode()));

            // Each dimension kind maps to a fixed alias that StatisticValueRowHandler reads back;
            // containers of any other dimension add no column.
            if (DimensionContainer.Dimension.GL_ACCOUNT == dcon.getDimension()) {
                fromClauseRest.append("\ns.").append(dimensionColumnName);
                fromClauseRest.append(" AS ").append(JDBCConstants.quoteIdentifier("Account")).append(", \n");
                groupByClauseRest.append("\ns.").append(dimensionColumnName);
                groupByClauseRest.append(",");
            }
            else if (DimensionContainer.Dimension.LEGAL_ENTITY_PARTNER == dcon.getDimension()) {
                fromClauseRest.append("\ns.").append(dimensionColumnName);
                fromClauseRest.append(" AS ").append(JDBCConstants.quoteIdentifier("PartnerCode")).append(", \n");
                groupByClauseRest.append("\ns.").append(dimensionColumnName);
                groupByClauseRest.append(",");
            }
            else if (DimensionContainer.Dimension.COST_CENTER == dcon.getDimension()) {
                fromClauseRest.append("\ns.").append(dimensionColumnName);
                fromClauseRest.append(" AS ").append(JDBCConstants.quoteIdentifier("ProfitCenter")).append(", \n");
                groupByClauseRest.append("\ns.").append(dimensionColumnName);
                groupByClauseRest.append(",");
            }
            else if (DimensionContainer.Dimension.TRANSACTION_TYPE == dcon.getDimension()) {
                fromClauseRest.append("\ns.").append(dimensionColumnName);
                fromClauseRest.append(" AS ").append(JDBCConstants.quoteIdentifier("TransactionType")).append(", \n");
                groupByClauseRest.append("\ns.").append(dimensionColumnName);
                groupByClauseRest.append(",");
            }
        }

        LNFWHParserDimensionConfig dimConfig = scriptParserHandler.getParserDimensionConfig();

        // The function area column is added under the same config flag the row handler checks
        // before reading "FunctionArea".
        if (dimConfig.isAddFunctionAreaToAccountName()) {
            String functionAreaDimCode = dimConfig.getDimCodeFunctionArea();
            fromClauseRest.append("\ns.").append(JDBCConstants.quoteIdentifier(
                    FWHConstants.createDimensionColumnName(functionAreaDimCode)));
            fromClauseRest.append(" AS ").append(JDBCConstants.quoteIdentifier("FunctionArea")).append(", \n");
            groupByClauseRest.append("\ns.").append(JDBCConstants.quoteIdentifier(
                    FWHConstants.createDimensionColumnName(functionAreaDimCode)));
            groupByClauseRest.append(",");
        }

        // build SQL statement to retrieve SuSa statistic values
        String query = fromClauseRest.toString() + "\ns." + JDBCConstants.quoteIdentifier("Period") + " AS "
                + JDBCConstants.quoteIdentifier("Period") + ",\n"
                + "b." + JDBCConstants.quoteIdentifier("FiscalYear") + " AS "
                + JDBCConstants.quoteIdentifier("Year") + ",\n"
                + "SUM(s." + JDBCConstants.quoteIdentifier("Debit") + ") AS "
                + JDBCConstants.quoteIdentifier("Debit") + ",\n"
                + "SUM(s." + JDBCConstants.quoteIdentifier("Credit") + ") AS "
                + JDBCConstants.quoteIdentifier("Credit") + "\n"
                + "FROM\n"
                + connection.enhanceTableName(JDBCConstants.quoteIdentifier("Bundle")) + " b,\n"
                + connection.enhanceTableName(JDBCConstants.quoteIdentifier("StatisticValue")) + " s\n"
                + "WHERE\n"
                + "b." + JDBCConstants.quoteIdentifier("LegalEntityCode") + connection.getStringEqualityOperator() + ""
                        + JDBCConstants.quoteLiteral(importCombination.getCompanyIDInDataSource()) + "\n"
                + "AND b." + JDBCConstants.quoteIdentifier("AdjustmentLevelCode") + " = "
                        + JDBCConstants.quoteLiteral(adjustmentCode) + "\n"
                + "AND b." + JDBCConstants.quoteIdentifier("DataLevelCode") + " = "
                        + JDBCConstants.quoteLiteral(dataLevelCode) + "\n"
                + "AND b." + JDBCConstants.quoteIdentifier("FiscalYear") + " = " + year + "\n"
                + "AND s." + JDBCConstants.quoteIdentifier("BundleCode") + " = b."
                        + JDBCConstants.quoteIdentifier("BundleCode") + "\n"
                + "AND s." + JDBCConstants.quoteIdentifier("Period") + " >= " + firstPeriod + "\n"
                + "AND s." + JDBCConstants.quoteIdentifier("Period") + " <= " + lastPeriod + "\n"
                + "AND s." + JDBCConstants.quoteIdentifier("StatisticValueCategoryCode") + connection.getStringEqualityOperator()
                        + JDBCConstants.quoteLiteral(categoryCode) + groupByClauseRest.toString() + " b.\n"
                + JDBCConstants.quoteIdentifier("FiscalYear") + ",\n"
                + "s." + JDBCConstants.quoteIdentifier("Period") + "\n";

        JDBCResultSet statisticValuesResultSet;
        try {
            statisticValuesResultSet = connection.executeQuery(processLogger, QueryContext.create(query));
        } catch (SQLException e) {
            throw new ImportParseException(e);
        }
        // The row object is built from the result metadata, so the aliases set above are what
        // handleRow reads.
        MutableInputDataRow row = new MutableInputDataRow(statisticValuesResultSet.getDataRowMetaData());
        StatisticValueRowHandler statisticValueRowHandler = new StatisticValueRowHandler();
        statisticValueRowHandler.handleResultSet(statisticValuesResultSet, row);
    }

    /**
     * {@link AbstractResultHandler} implementation checking the period type for a specific
     * category of statistic values.
     */
    private static class InstantPeriodTypeHandler extends AbstractResultHandler {

        /**
         * Matched after trimming and lowercasing both sides, so " INSTANT " also counts.
         */
        private static final String INSTANT_PERIOD_TYPE = "instant";
        private boolean instantFound;

        private InstantPeriodTypeHandler(final ProcessLogger processLogger) {
            super(processLogger);
        }

        private boolean hasInstantPeriodType() {
            return instantFound;
        }

        @Override
        protected void handleRow(MutableInputDataRow row) throws SQLException, UserAbortedException {
            String value = row.getString("StatisticValuePeriodType");
            if (value == null || value.trim().isEmpty()) {
                throw new SQLException("snh - StatisticValuePeriodType is empty");
            }

            // Any single matching row is enough to set the flag; it is never cleared again.
            if (INSTANT_PERIOD_TYPE.toLowerCase().equals(value.trim().toLowerCase())) {
                instantFound = true;
            }
        }
    }

    /**
     * {@link AbstractResultHandler} implementation translating the retrieved statistic values into a
     * representation readable by parser scripts.
     */
    private class StatisticValueRowHandler extends AbstractResultHandler {

        private StatisticValueRowHandler() {
            super(processLogger);
        }

        @Override
        protected void handleRow(MutableInputDataRow row) throws LNSQLException, UserAbortedException {

            // The value is the debit sum minus the credit sum, for example debit 100 and credit 40
            // give 60.
            double value = row.getDouble("Debit") - row.getDouble("Credit");
            int year = row.getInt("Year");
            // With wholeYear, every row is booked on the last period, so rows for periods 0 to 5
            // with last period 5 each produce a value for period 5.
            int period = wholeYear ? importContext.getLastPeriod() : row.getInt("Period");

            // Zero differences are dropped, except for TYPE_SUSA_SALDO, which also passes zero
            // balances on.
            if (MathUtil.isZero(value) && importContext.getImportType() != SuSaDocument.TYPE_SUSA_SALDO) {
                return; // nothing to do for zero values except for import type 3
            }

            String account = null;
            String partner = null;
            String costCenter = null;
            String transactionType = null;
            String functionArea = null;

            // Only dimensions listed in the containers are read; the others stay null when passed
            // to addValue.
            for (DimensionContainer dcon : dimensionContainers) {

                if (DimensionContainer.Dimension.GL_ACCOUNT == dcon.getDimension()) {
                    account = getTrimmedValue(row, "Account");
                }
                else if (DimensionContainer.Dimension.LEGAL_ENTITY_PARTNER == dcon.getDimension()) {
                    partner = getTrimmedValue(row, "PartnerCode");
                }
                else if (DimensionContainer.Dimension.COST_CENTER == dcon.getDimension()) {
                    costCenter = getTrimmedValue(row, "ProfitCenter");
                }
                else if (DimensionContainer.Dimension.TRANSACTION_TYPE == dcon.getDimension()) {
                    transactionType = getTrimmedValue(row, "TransactionType");
                }
            }

            if (scriptParserHandler.getParserDimensionConfig().isAddFunctionAreaToAccountName()) {
                functionArea = getTrimmedValue(row, "FunctionArea");
            }

            // Without a GL_ACCOUNT container, or with an empty account column, the row is rejected
            // with an error.
            if (StringUtil.isEmpty(account)) {
                throw new LNSQLException(UIText.DE("Keine Kontonummer gesetzt!"));
            }

            // One call per non-skipped row; the combination identifies the company the values
            // belong to.
            scriptParserHandler.addValue(
                    importCombination,
                    account, partner, costCenter, transactionType, functionArea, null,
                    year, period, value, null);
        }
    }
}
