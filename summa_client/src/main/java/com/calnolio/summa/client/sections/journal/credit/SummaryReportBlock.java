/*
 * Represents one titled column group of the monthly summary table. Subclasses turn one month's
 * calculation data into a list of numbers via createRowValues, and addRow stores that list by
 * month. fillHeaders first works out which columns hold any non-zero value, then adds one report
 * column per visible column under the block title. fillData appends the visible values for one
 * month and relies on the hidden flags settled in fillHeaders. createFormattedNumberValue feeds a
 * running sum that createSumValue reads and resets.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

abstract class SummaryReportBlock {
    private final byte type;
    private final Data title;
    private final boolean firstColumnFlag;
    private final boolean negated;
    private final int decimalDigits;
    /**
     * Keyed by month; adding a row for the same month again replaces the earlier values.
     */
    private final Map<Month, List<FormattedNumber>> rowsByMonth = new HashMap<>();
    /**
     * Running total shared by every value created through createFormattedNumberValue. It is reset
     * only by createSumValue, so a sum covers the values created since the previous sum.
     */
    protected final Acumulator acumulator = new Acumulator();
    /**
     * One flag per column, all true at start; only hideEmptyColumns clears them, so before
     * fillHeaders every column counts as hidden.
     */
    private final boolean[] columnHidden;
    /**
     * Number of visible columns the block title spans, counted in hideEmptyColumns.
     */
    private int labelSpan = 0;
    private final List columns;

    public SummaryReportBlock(byte type, @NotNull Data title, List columns, boolean firstColumnFlag, boolean negated,
                              int decimalDigits) {
        this.type = type;
        this.title = title;
        this.columns = columns;
        this.firstColumnFlag = firstColumnFlag;
        this.negated = negated;
        this.decimalDigits = decimalDigits;

        // The width is fixed by columns; each row's value list is indexed in the same order.
        columnHidden = new boolean[columns.size()];
        for (int i = 0; i < columnHidden.length; i++) {
            columnHidden[i] = true;
        }
    }

    public void addRow(Month month, CreditBECalculationResult.MonthData monthData) {
        rowsByMonth.put(month, createRowValues(month, monthData));
    }

    abstract List<FormattedNumber> createRowValues(Month month, CreditBECalculationResult.MonthData data);

    public void fillHeaders(SimpleTableReport report) {
        hideEmptyColumns();

        boolean fillHeaders = true;

        for (int i = 0; i < columns.size(); ++i) {
            if (!columnHidden[i]) {
                final Column2 column = (Column2) columns.get(i);
                if (fillHeaders) {
                    // The first visible column carries the block title with span labelSpan and the
                    // firstColumnFlag; later columns get Text.NIL as their upper header.
                    report.addColumn(type, new Data[]{title, column.getTitle()}, new int[]{
                            labelSpan, 1}, firstColumnFlag, column.isSumEnabled());
                    fillHeaders = false;
                } else {
                    report.addColumn(type, new Data[]{Text.NIL, column.getTitle()}, false,
                            column.isSumEnabled());
                }
            }
        }
    }

    public void fillData(SimpleTableReport.Row row, Month month) {
        // The month must have been added through addRow; otherwise values is null.
        List<FormattedNumber> values = rowsByMonth.get(month);

        for (int i = 0; i < values.size(); ++i) {
            if (!columnHidden[i]) {
                row.addValue(values.get(i));
            }
        }
    }

    /**
     * True once at least one column is visible, so it stays false before fillHeaders has run.
     */
    public boolean isDataPresent() {
        boolean dataPresent = false;
        for (boolean flag : columnHidden) {
            dataPresent = dataPresent || !flag;
        }
        return dataPresent;
    }

    /**
     * Check all rows for all columns to see whether we have no data at all. If so, then the column gets hidden.
     * the method also calculated the column span for the title.
     */
    private void hideEmptyColumns() {
        for (List<FormattedNumber> valueList : rowsByMonth.values()) {
            for (int i = 0; i < valueList.size(); ++i) {
                FormattedNumber value = valueList.get(i);
                if (value != null) {
                    // A column stays hidden only while every non-null value in it is zero; null
                    // cells never make it visible.
                    columnHidden[i] = columnHidden[i] && (value.longValue() == 0);
                }
            }
        }
        // determine number of SCs to group under one title. Here one SC has always 1 data cell!
        for (boolean hidden : columnHidden) {
            // For example, four columns with non-zero data in two of them give labelSpan 2.
            labelSpan += hidden ? 0 : 1;
        }
        // prefer total columns to be shown even if there is no data
        for (int c = 0; c < columns.size(); ++c) {
            Column2 scc = (Column2) columns.get(c);
            // The labelSpan > 0 check keeps sum columns hidden in a block with no data at all;
            // each sum column shown adds one to the span. For example, span 2 plus one empty sum
            // column gives 3.
            if (scc.isSumColumn() && columnHidden[c] && labelSpan > 0) {
                columnHidden[c] = false;
                labelSpan++;
            }
        }
    }

    protected FormattedNumber createFormattedNumberValue(long value, boolean canNegate) {
        // The sign is flipped before accumulating, so sums use the flipped values; 500 becomes
        // -500 when both flags are set.
        if (canNegate && negated) {
            value *= -1;
        }
        acumulator.inc(value);
        return new FormattedNumber(value, decimalDigits, true);
    }

    protected FormattedNumber createSumValue() {
        // For example, values 100 and 250 created since the last sum give 350, and the total then
        // restarts at 0.
        final FormattedNumber result = new FormattedNumber(acumulator.getAcc(), decimalDigits, true);
        acumulator.clear();
        return result;
    }

    protected static class Acumulator{
        private long acc;

        public void inc(long value) {
            acc += value;
        }
        public long getAcc() {
            return acc;
        }
        public void clear() {
            acc = 0;
        }
    }

    /**
     * Spaltenstruktur für die Berechnung von Spaltenwerten
     */
    static class Column2 {
        /**
         * sumEnabled is passed to report.addColumn, while sumColumn decides whether
         * hideEmptyColumns keeps the column visible without data.
         */
        private Data title;
        private boolean sumEnabled;
        private boolean sumColumn;

        /**
         * @param title die Spaltenanzeige
         * @param sumEnabled ist aktuell mitzusummieren
         * @param sumColumn ist diese Spalte als eine Summenspalte zu behandeln
         */
        Column2(
                @NotNull Data title,
                boolean sumEnabled,
                boolean sumColumn) {
            this.title = title;
            this.sumEnabled = sumEnabled;
            this.sumColumn = sumColumn;
        }

        @NotNull
        Data getTitle() {
            return title;
        }

        public boolean isSumEnabled() {
            return sumEnabled;
        }

        public boolean isSumColumn() {
            return sumColumn;
        }
    }

}
