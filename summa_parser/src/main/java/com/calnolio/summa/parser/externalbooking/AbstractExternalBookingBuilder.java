/*
 * Collects booking rows column by column and turns them into table reports. A subclass supplies
 * the row type and the ordered list of registered columns. Callers add rows through addRow and
 * fill them with the put methods, and each stored non-empty value marks its column in the shared
 * usedColumns set. Only used columns become report columns, so all rows must be filled before any
 * report is built. The detail report masks rows whose profit center or cost unit the server
 * denies, the master report adds a red difference row against an expected total, and the account
 * table groups rows by account into PostingContainers.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.misc.externalBooking.PostingContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.parsers.externalbooking.SimpleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingValueRow;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.ExternalBookingBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract ExternalBookingBuilder.
 */
public abstract class AbstractExternalBookingBuilder implements ExternalBookingBuilder {

    //--------------------------------------------------------------------
    // inner classes
    //--------------------------------------------------------------------
    public class ValueRow implements BookingValueRow {

        /**
         * Key set on each report row; when it is null, addValues passes no hyperlink reference or
         * style.
         */
        final Object rowKey;
        /**
         * Holds only non-null values, written through storeValue; a column missing here renders as
         * an empty cell.
         */
        private final Map<BookingBuilderColumnUtil.Column, SimpleValue<?>> columnValues = new HashMap<>();

        public ValueRow(Object rowKey) {
            this.rowKey = rowKey;
        }

        public Object getRowID() {
            return rowKey;
        }

        /**
         * Accepts a technical posting ID; the value is currently ignored.
         *
         * @param technicalPostingID the technical posting ID
         */
        public void setTechnicalPostingID(String technicalPostingID) {
        }

        /**
         * Fills a master-report row: first the "#" index cell, then one cell per used column in
         * registered order, matching the header built by addHeaderColumns.
         */
        @Override
        public void fillAccountRow(SimpleTableReport.Row row) {
            row.addRowIndex();
            row.setKey(rowKey);
            List<BookingBuilderColumnUtil.Column> registeredColumns = getRegisteredColumns();
            addValues(row, registeredColumns);
        }

        /**
         * Fills a detail-report row after asking the server whether this row's profit center and
         * cost unit are permitted. A dimension whose ID column no row has used is not checked and
         * counts as permitted.
         */
        @Override
        public void fillPostingLine(SimpleTableReport.Row row) {
            row.addRowIndex();
            row.setKey(rowKey);

            List<BookingBuilderColumnUtil.Column> registeredColumns = getRegisteredColumns();
            // The caption column is taken to sit directly after its ID column in the registered
            // list; with the defaults that is indices 5 and 6 for profit center and 7 and 8 for
            // cost unit.
            BookingBuilderColumnUtil.Column profitCenterIdColumn = registeredColumns.get(profitCenterIDIndex);
            BookingBuilderColumnUtil.Column profitCenterCaptionColumn = registeredColumns.get(profitCenterIDIndex + 1);
            BookingBuilderColumnUtil.Column costUnitIdColumn = registeredColumns.get(costUnitIDIndex);
            BookingBuilderColumnUtil.Column costUnitCaptionColumn = registeredColumns.get(costUnitIDIndex + 1);
            boolean profitCenterPermission = true;
            boolean costUnitPermission = true;
            List<BookingBuilderColumnUtil.Column> notPermittedColumsList;

            if (usedColumns.contains(profitCenterIdColumn)) {
                String profitCenterID = buildProfitCenterKey(profitCenterIDIndex);
                profitCenterPermission = hasProfitCenterPermission(profitCenterID);
            }
            if (usedColumns.contains(costUnitIdColumn)) {
                // The cost unit uses the same key builder and the same servlet check, only with
                // costUnitIDIndex.
                String costUnitID = buildProfitCenterKey(costUnitIDIndex);
                costUnitPermission = hasProfitCenterPermission(costUnitID);
            }
            boolean loadAllValues = profitCenterPermission && costUnitPermission;
            if (loadAllValues) {
                addValues(row, registeredColumns);
            } else {
                notPermittedColumsList = new ArrayList<>();
                // Sets the builder-wide flag that the detail container reports; nothing in this
                // class resets it, so one denied row marks the whole report.
                permissionDenied = true;
                //collect the columns without permission
                if (!profitCenterPermission) {
                    notPermittedColumsList.add(profitCenterIdColumn);
                    notPermittedColumsList.add(profitCenterCaptionColumn);
                }
                if (!costUnitPermission) {
                    notPermittedColumsList.add(costUnitIdColumn);
                    notPermittedColumsList.add(costUnitCaptionColumn);
                }
                addValuesWithPermission(row, registeredColumns, notPermittedColumsList);
            }
        }

        /**
         * Blanks the whole row: denied dimension columns show a no-permission text, and every
         * other used column, amounts included, stays empty, so no value of a denied row appears.
         */
        private void addValuesWithPermission(SimpleTableReport.Row row, List<BookingBuilderColumnUtil.Column> registeredColumns,
                                             List<BookingBuilderColumnUtil.Column> notPermittedColumns) {
            for (BookingBuilderColumnUtil.Column column : registeredColumns) {
                if (usedColumns.contains(column)) {
                    if (notPermittedColumns.contains(column)) {
                        row.addValue(UIText.DE("[keine Berechtigung]"));
                    } else {
                        row.addValue(null);
                    }
                }
            }
        }

        /**
         * Example: with used columns account, text and amount, a row that has no text yields the
         * cells account, null and amount. The hyperlink reference and style are passed only when
         * useHyperLinkStyle() is true and the row has a key.
         */
        private void addValues(SimpleTableReport.Row row, List<BookingBuilderColumnUtil.Column> registeredColumns) {
            for (BookingBuilderColumnUtil.Column column : registeredColumns) {
                if (usedColumns.contains(column)) {
                    SimpleValue<?> value = columnValues.get(column);
                    if (value == null) {
                        row.addValue(null);
                    } else {
                        row.addValue(value.getValue(), value.getSymbol(), (useHyperLinkStyle() && rowKey != null ? value.getHyperLinkReference() : null), (useHyperLinkStyle() && rowKey != null
                            && value.isUseHyperLinkStyle()));
                    }
                }
            }
        }

        /**
         * Makes one server call per check. On ServerAccessException the error is shown through
         * uiContext and false is returned, so a failed call is treated as no permission.
         */
        private boolean hasProfitCenterPermission(String profitCenterID) {
            boolean hasPermission = false;
            try {
                hasPermission = ServletAccess.get(AssignmentTablePanelServlet.class).readHasPermissionForProfitCenter(suSaAssignmentTableOID, profitCenterID);
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(uiContext, e);
            }
            return hasPermission;
        }

        /**
         * Null or empty strings are not stored, so they do not mark the column as used.
         */
        public final void putStringValue(BookingBuilderColumnUtil.StringColumn column, String value) {
            if (!StringUtil.isEmpty(value)) {
                storeValue(column, value);
            }
        }

        /**
         * A NIL date is passed on as null, which storeValue drops, so it neither stores a value
         * nor marks the column.
         */
        public final void putDay(BookingBuilderColumnUtil.DayColumn column, @NotNull Date value) {
            if (value.isNIL()) {
                storeValue(column, null);
            } else {
                storeValue(column, value);
            }
        }

        /**
         * Defaults to at most two fraction digits.
         */
        public final void putValue(BookingBuilderColumnUtil.NumberValueColumn column, double value) {
            putValue(column, value, 2);
        }

        public final void putValue(BookingBuilderColumnUtil.NumberValueColumn column, double value, int maxFractionCount) {
            storeValue(column, new FormattedNumber(value, maxFractionCount, false));
        }

        /**
         * Subclasses return true to render value cells as hyperlinks.
         */
        protected boolean useHyperLinkStyle() {
            return false;
        }

        /**
         * Returns "" when the account column is unused or this row has no value for it, so all
         * such rows fall into one group in groupByAccount.
         */
        public Object getAccountID() {
            Object accountID = "";
            BookingBuilderColumnUtil.Column column = getRegisteredColumns().get(getAccountColumnIndex());
            if (usedColumns.contains(column)) {
                if (columnValues.get(column) != null) {
                    accountID = columnValues.get(column).getValue();
                }
            }
            return accountID;
        }

        /**
         * Example: with companyName "C1", ID "4711" and a caption column with a non-empty value,
         * the key is "C1.4711 " followed by the caption SimpleValue's toString(). Without a
         * caption it is "C1.4711". When the ID column is unused or empty on this row, it is
         * "C1.Standard".
         */
        @NotNull
        String buildProfitCenterKey(int profitCenterIDIndex) {
            List<BookingBuilderColumnUtil.Column> registeredColumns = getRegisteredColumns();
            BookingBuilderColumnUtil.Column profitCenterIdColumn = registeredColumns.get(profitCenterIDIndex);
            BookingBuilderColumnUtil.Column profitCenterCaptionColumn = registeredColumns.get(profitCenterIDIndex + 1);
            String profitCenterKey = "";
            SimpleValue<?> value;

            if (usedColumns.contains(profitCenterIdColumn) && columnValues.get(profitCenterIdColumn) != null) {
                value = columnValues.get(profitCenterCaptionColumn);
                profitCenterKey = companyName + "." + this.columnValues.get(profitCenterIdColumn).getValue().toString() + ((value != null) && value.getValue() != null && !StringUtil.isEmpty(value
                    .getValue().toString()) ? " " + value.toString() : "");
            } else {
                profitCenterKey = companyName + ".Standard";
            }
            return profitCenterKey;
        }

        /**
         * Merges this row into an account's container; isExistingValue tells the container that it
         * already holds an earlier row's values for the same account.
         */
        public PostingContainer fillPostingContainer(PostingContainer postingContainer) {
            SimpleValue<?> value;
            boolean isExistingValue = false;
            if (!postingContainer.belegeValuesMapIsEmpty()) {
                isExistingValue = true;
            }
            for (BookingBuilderColumnUtil.Column column : getRegisteredColumns()) {
                if (usedColumns.contains(column)) {
                    value = columnValues.get(column);
                        if (value != null) {
                            postingContainer.fillBelegeValuesMapForKeyColumn(column, isExistingValue, value.getValue());
                        } else {
                            postingContainer.fillBelegeValuesMapForKeyColumn(column, isExistingValue, null);
                        }
                }
            }
            return postingContainer;
        }

        /**
         * Only write path for values: a null is dropped, and a non-null value is stored and also
         * adds the column to the builder-wide usedColumns, so that column then appears for all
         * rows.
         */
        private void storeValue(BookingBuilderColumnUtil.Column column, Object value) {
            if (value != null) {
                usedColumns.add(column);
                columnValues.put(column, new SimpleValue<>(value));
            }
        }
    }

    //--------------------------------------------------------------------
    // fields
    //--------------------------------------------------------------------
    private final List<ValueRow> rows;
    /**
     * Columns that received a value in any row. Reports iterate getRegisteredColumns and filter by
     * this set, so column order follows the registered list.
     */
    private final Set<BookingBuilderColumnUtil.Column> usedColumns;
    /**
     * Sent with every permission check, so it must be set before the detail report is built.
     */
    private long suSaAssignmentTableOID;
    /**
     * Used only to show server errors from permission checks.
     */
    private UIContext uiContext;
    /**
     * Prefix of the profit center and cost unit keys checked on the server.
     */
    private String companyName;
    /**
     * These index fields are positions in getRegisteredColumns, not in the report. Each has a
     * setter, and the defaults hold only for a subclass whose column list matches them.
     */
    private int accountColumnIndex = 2;
    private int valueColumnIndex = 9;
    private int profitCenterIDIndex = 5;
    private int costUnitIDIndex = 7;
    private boolean permissionDenied = false;

    protected AbstractExternalBookingBuilder() {
        this.rows = new ArrayList<>();
        this.usedColumns = new LinkedHashSet<>();
    }

    //--------------------------------------------------------------------
    // abstract methods
    //--------------------------------------------------------------------
    protected abstract ValueRow createRow(Object rowKey);

    /**
     * Ordered list of all possible columns. The index fields refer into it, so it must return the
     * same order on each call.
     */
    protected abstract List<BookingBuilderColumnUtil.Column> getRegisteredColumns();

    //--------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------
    @Override
    public final ValueRow addRow(Object rowKey) {
        // Rows keep insertion order, which becomes the order of the report rows.
        ValueRow result = createRow(rowKey);
        rows.add(result);
        return result;
    }

    /**
     * Returns null when no row was added. Otherwise it returns the detail report with a sum row,
     * plus whether any row was masked.
     */
    public ExternalBookingNotPermittedDimensionContainer createDetailSimpleTableReportAndCheckProfitCenterPermission() {
        SimpleTableReport detailSimpleTableReport = buildReport(false);
        if (detailSimpleTableReport == null) {
            return null;
        }
        detailSimpleTableReport.addSumRow();
        return new ExternalBookingNotPermittedDimensionContainer(detailSimpleTableReport, permissionDenied);
    }

    /**
     * Returns null when there are no rows; the difference row is added before the sum row.
     */
    public final SimpleTableReport createMasterSimpleTableReport(double reportingBookings) {
        SimpleTableReport result = buildReport(true);
        if (result == null) {
            return null;
        }
        addDifferenceRow(reportingBookings, result);
        result.addSumRow();
        return result;
    }

    /**
     * Builds a per-account summary with one row per distinct account ID, in order of first
     * appearance. A red difference row is added when the summed value column does not match
     * endSaldo.
     */
    public final SimpleTableReport createAccountTable(double endSaldo) {
        double lSubSum;
        SimpleTableReport.Row BeleType;
        SimpleTableReport accountTable = new SimpleTableReport();
        accountTable.addFixedRightColumn(Text.valueOf("#"));
        Set<BookingBuilderColumnUtil.Column> lUsedColumns = getUsedColumns();
        List<BookingBuilderColumnUtil.Column> lDetailTableColumns = getRegisteredColumns();
        List lValueRows = getRowList();
        for (BookingBuilderColumnUtil.Column column : lDetailTableColumns) {
            if (!lUsedColumns.contains(column)) {
                continue;
            }
            // Alignment codes 3, 2 and 1 map to left, right and center. Each case continues the
            // loop, so any other code reaches the throw below.
            switch (column.getAlignment()) {
                case 3: {
                    accountTable.addLeftColumn(column.getLabel());
                    continue;
                }
                case 2: {
                    accountTable.addRightColumn(column.getLabel());
                    continue;
                }
                case 1: {
                    accountTable.addCenterColumn(column.getLabel());
                    continue;
                }
            }
            throw new IllegalStateException("snh: wrong ColumnType!");
        }
        // The header is built first, but with no rows the shared EMPTY report is returned instead.
        if (lValueRows.size() == 0) {
            return SimpleTableReport.EMPTY;
        }
        Map<String, PostingContainer> groupByAccount = AbstractExternalBookingBuilder.groupByAccount(lValueRows);
        double mSubSum = 0.0;
        for (PostingContainer aPostingContainer : groupByAccount.values()) {
            BeleType = accountTable.addRow();
            BeleType.addRowIndex();
            // fillBelegeRow returns that account's subtotal in the value column, which is summed
            // for the difference check.
            lSubSum = aPostingContainer.fillBelegeRow(BeleType, lUsedColumns, getRegisteredColumns(), valueColumnIndex, true);
            mSubSum += lSubSum;
        }
        // Example: endSaldo 1000 and subtotals 400 and 550 give a red row carrying 50 in the value
        // column.
        double difference = endSaldo - mSubSum;
        if (!MathUtil.isZero(difference)) {
            BeleType = accountTable.addRow();
            BeleType.setHighlightRed(true);
            int mUsedColumnsCount = 0;
            // Empty cell for the "#" index column.
            BeleType.addValue("");
            for (int i = 0; i < lDetailTableColumns.size(); ++i) {
                BookingBuilderColumnUtil.Column column = lDetailTableColumns.get(i);
                if (!lUsedColumns.contains(column)) {
                    continue;
                }
                // Only the NumberValueColumn at valueColumnIndex gets the difference; other number
                // columns get 0 and text columns an empty string.
                if (column instanceof BookingBuilderColumnUtil.NumberValueColumn && i == valueColumnIndex) {
                    BeleType.addValue(new FormattedNumber(difference, 2, false));
                    ++mUsedColumnsCount;
                    continue;
                }
                if (mUsedColumnsCount < lUsedColumns.size()) {
                    BeleType.addValue(column instanceof BookingBuilderColumnUtil.NumberValueColumn ? new FormattedNumber(0L, 0, false) : "");
                    ++mUsedColumnsCount;
                }
            }
        }
        accountTable.addSumRow();
        return accountTable;
    }

    //--------------------------------------------------------------------
    // member methods
    //--------------------------------------------------------------------
    public void setSuSaAssignmentTableOID(long suSaAssignmentTableOID) {
        this.suSaAssignmentTableOID = suSaAssignmentTableOID;
    }

    public void setUIContext(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setProfitCenterIDIndex(int profitCenterIDIndex) {
        this.profitCenterIDIndex = profitCenterIDIndex;
    }

    public void setCostUnitIDIndex(int costUnitIDIndex) {
        this.costUnitIDIndex = costUnitIDIndex;
    }

    public void setValueColumnIndex(int valueColumnIndex) {
        this.valueColumnIndex = valueColumnIndex;
    }

    public int getAccountColumnIndex() {
        return accountColumnIndex;
    }

    public void setAccountColumnIndex(int accountColumnIndex) {
        this.accountColumnIndex = accountColumnIndex;
    }


    /**
     * Returns the live set itself, so callers see later additions.
     */
    public Set<BookingBuilderColumnUtil.Column> getUsedColumns() {
        return this.usedColumns;
    }

    /**
     * Raw List of ValueRow; groupByAccount casts it back.
     */
    protected List getRowList() {
        return CollectionUtil.unmodifiableList(rows);
    }

    /**
     * The header is added before the empty check, but for an empty builder the result is discarded
     * and null is returned.
     */
    private SimpleTableReport buildReport(boolean buildForAccount) {
        SimpleTableReport result = new SimpleTableReport();
        addHeaderColumns(result);
        if (rows.size() == 0) {
            return null;
        }
        for (BookingValueRow currentRow : rows) {
            if (buildForAccount) {
                currentRow.fillAccountRow(result.addRow());
                continue;
            }
            currentRow.fillPostingLine(result.addRow());
        }
        return result;
    }

    private void addDifferenceRow(double reportingBookings, SimpleTableReport result) {
        double sumPerColumn;
        Map<BookingBuilderColumnUtil.Column, FormattedNumber> missingValues = new HashMap<>();
        for (BookingBuilderColumnUtil.Column column : usedColumns) {
            // Only the NumberValueColumn whose registered position equals valueColumnIndex is
            // compared; all other used columns are skipped.
            if (!(column instanceof BookingBuilderColumnUtil.NumberValueColumn) || getRegisteredColumns().indexOf(column) != valueColumnIndex) continue;
            BookingBuilderColumnUtil.NumberValueColumn numberColumn = (BookingBuilderColumnUtil.NumberValueColumn) column;
            sumPerColumn = 0.0;
            for (ValueRow currentRow : rows) {
                SimpleValue<?> value = currentRow.columnValues.get(numberColumn);
                if (value == null) continue;
                FormattedNumber thisValue = (FormattedNumber) value.getValue();
                sumPerColumn += thisValue != null ? thisValue.doubleValue() : 0.0;
            }
            // Example: reportingBookings 1000 with rows of 400 and 550 gives a diff of 50. A diff
            // whose longValue() is 0 is not reported.
            FormattedNumber diff = new FormattedNumber(reportingBookings - sumPerColumn, 2, false);
            if (diff.longValue() == 0L) continue;
            missingValues.put(numberColumn, diff);
        }
        // No row is added when the value column is unused or its sum matches.
        if (missingValues.isEmpty()) {
            return;
        }
        SimpleTableReport.Row row = result.addRow();
        row.setHighlightRed(true);
        row.addValue("");
        // Cells follow the header: "" for "#", the diff for the value column and null elsewhere.
        for (BookingBuilderColumnUtil.Column column : getRegisteredColumns()) {
            if (!usedColumns.contains(column)) continue;
            row.addValue(missingValues.get(column));
        }
    }

    /**
     * The header is "#" plus one column per used column in registered order; the ValueRow fill
     * methods emit cells in the same order.
     */
    private void addHeaderColumns(SimpleTableReport result) {
        result.addFixedRightColumn(Text.valueOf("#"));
        for (BookingBuilderColumnUtil.Column column : getRegisteredColumns()) {
            if (!this.usedColumns.contains(column)) continue;
            switch (column.getAlignment()) {
                case 3: {
                    result.addLeftColumn(column.getLabel());
                    break;
                }
                case 2: {
                    result.addRightColumn(column.getLabel());
                    break;
                }
                case 1: {
                    result.addCenterColumn(column.getLabel());
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown alignment: " + column.getAlignment());
                }
            }
        }
    }

    /**
     * Groups rows by getAccountID().toString() in order of first appearance; each later row for
     * the same account is merged into the existing container.
     */
    private static Map<String, PostingContainer> groupByAccount(List rowList) {
        Map<String, PostingContainer> aPostingContainerVector = new LinkedHashMap<>();
        for (ValueRow aValueRow : (List<ValueRow>) rowList) {
            String accountAsString = aValueRow.getAccountID().toString();
            if (aPostingContainerVector.containsKey(accountAsString)) {
                PostingContainer aPostingContainer = aPostingContainerVector.get(accountAsString);
                aPostingContainer = aValueRow.fillPostingContainer(aPostingContainer);
                aPostingContainerVector.put(accountAsString, aPostingContainer);
                continue;
            }
            PostingContainer aPostingContainer = new PostingContainer();
            aPostingContainer.setPostingContainerKey(accountAsString);
            aPostingContainer = aValueRow.fillPostingContainer(aPostingContainer);
            aPostingContainerVector.put(accountAsString, aPostingContainer);
        }
        return aPostingContainerVector;
    }
}
