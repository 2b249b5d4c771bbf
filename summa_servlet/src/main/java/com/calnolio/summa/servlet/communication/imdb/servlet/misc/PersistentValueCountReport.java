/*
 * Builds a two-column table report that lists persistent value counts for a value source or
 * dimension. The counts come from AnalyserUtil: each non-null key gives one row, then a row with
 * the position saldo switch database value count follows, and the last row shows the total stored
 * under the null key. buildReport adds both columns and then all rows to the report field and
 * returns that same object.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueAnalyzerAggregationLevel;
import com.calnolio.summa.shared.ValueSourceOrDimension;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

class PersistentValueCountReport {

    private final SimpleTableReport report = new SimpleTableReport();

    SimpleTableReport buildReport(
            Map<SummaKeys.Constants.Dimension, Long> previous,
            Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> aggregationLevels,
            ValueSourceOrDimension valueSourceOrDimension
    ) {
        // The first column is headed by the dimension's string form, and the second column holds
        // the counts.
        report.addColumn((byte) 1, new Data[]{(Data) Text.safeValueOf(valueSourceOrDimension.toString())}, false);
        report.addColumn((byte) 3, new Data[]{(Data) Text.valueOf("Quantity")}, false, true);
        addPersistentValueRows(previous, aggregationLevels, valueSourceOrDimension);
        return report;
    }

    private void addPersistentValueRows(
            Map<SummaKeys.Constants.Dimension, Long> previous,
            Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> aggregationLevels,
            ValueSourceOrDimension valueSourceOrDimension
    ) {
        Map<String, Long> pvCount = AnalyserUtil.getEnhancedPersistentValueCount(previous, aggregationLevels, valueSourceOrDimension);
        for (Map.Entry<String, Long> entry : pvCount.entrySet()) {
            // The null key carries the total, so it is left out here and written as the last row.
            if (entry.getKey() != null) {
                SimpleTableReport.Row row = report.addRow();
                row.addValue(entry.getKey(), Symbol.NIL, null, false);
                row.addValue(new FormattedNumber(entry.getValue(), 0, true));
            }
        }
        // The switch value row always sits between the per-key rows and the total.
        addSwitchValueRow();
        SimpleTableReport.Row row = report.addRow();
        row.addValue("Total persistent values", Symbol.NIL, null, false);
        // The total is read from the null key of the same map whose other entries filled the rows
        // above.
        row.addValue(new FormattedNumber(pvCount.get(null), 0, true));
    }

    private void addSwitchValueRow() {
        SimpleTableReport.Row row = report.addRow();
        row.addValue("Position saldo switch database values", Symbol.NIL, null, false);
        row.addValue(new FormattedNumber(AnalyserUtil.getPositionSaldoSwitchValuesCount(), 0, true));
    }
}
