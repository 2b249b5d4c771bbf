/*
 * Builds a comparison sheet from two exported tables by walking their rows in step, as in a merge,
 * and keeping only rows whose values differ or that appear in only one table. Each kept row is a
 * pair of zero-based row indices into the source tables, with -1 for the side that lacks the row.
 * Cells are not copied: getDataItem reads them from the source tables on each call. The first
 * eight source columns (0 to 7) form the matching key, and source column 8 holds the numeric value
 * that is compared.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.excel.export.ExcelExportTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

final class ComparisonExportTable implements ExcelExportTable {

    /**
     * Read by the inner ComparisonRow, so rows stay valid only while these source tables keep the
     * row order they had when the constructor ran.
     */
    private final PersistentValueExcelExportTable firstTable;
    private final PersistentValueExcelExportTable secondTable;
    /**
     * Filled once in the constructor in merge order; getRowCount and getDataItem index into it
     * directly.
     */
    private final List<ComparisonRow> rows = new ArrayList<>();
    private final String firstLabel;
    private final String secondLabel;

    ComparisonExportTable(PersistentValueExcelExportTable firstTable, PersistentValueExcelExportTable secondTable, String firstLabel, String secondLabel) {
        this.firstTable = firstTable;
        this.secondTable = secondTable;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;

        // using a merge like algorithm identify corresponding rows
        rows.addAll(buildRows(firstTable, secondTable));
    }

    public void prepareExport() {
    }

    /**
     * Seven key cells (0 to 6), the first value, the second value, their difference, and the two
     * source row indices; getDataItem and getColumnLabel both throw for any other index.
     */
    public int getColumnCount() {
        return 12;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public int getRowLabelColumnCount() {
        return 0;
    }

    public int getColumnLabelRowCount() {
        return 1;
    }

    public int getColumnSpanning(int rowIndex, int columnIndex) {
        return 1;
    }

    @Override
    public Object getDataItem(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            // Key cells come from whichever source table holds the row, preferring the first.
            case  0: case  1: case  2: case  3: case  4: case  5: case  6: return rows.get(rowIndex).getCell(columnIndex);
            case  7: return rows.get(rowIndex).getFirstValue();
            case  8: return rows.get(rowIndex).getSecondValue();
            case  9: return rows.get(rowIndex).getDifference();
            // These return the raw indices, so a row present in only one table shows -1 in the
            // other column.
            case 10: return rows.get(rowIndex).firstRow;
            case 11: return rows.get(rowIndex).secondRow;
            default: throw new IllegalStateException("unknonw column index: " + columnIndex);
        }
    }

    public Object getColumnLabel(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case  0: return "Datenebene";
            case  1: return "Bewertungsebene";
            case  2: return "Konto";
            case  3: return "Gesellschaft";
            case  4: return "Währung";
            case  5: return "Partner";
            case  6: return "Bewegungsart";
            case  7: return firstLabel;
            case  8: return secondLabel;
            case  9: return "Vergleich";
            case 10: return "Zeile in " + firstLabel;
            case 11: return "Zeile in " + secondLabel;
            default: throw new IllegalStateException("unknonw column index: " + columnIndex);
        }
    }

    public Object getRowLabel(int rowIndex, int columnIndex) {
        throw new IllegalStateException("unknown row label: " + rowIndex);
    }

    public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
        return LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT;
    }

    public int getRowHeight(int rowIndex) {
        return 20;
    }

    public int getColumnWidth(int columnIndex) {
        return 100;
    }

    @NotNull
    public Data getSheetName() {
        return (Data) Text.valueOf("Vergleich");
    }

    /**
     * Two-pointer merge: on equal keys it advances both tables, otherwise it advances the side
     * with the smaller key. Rows are paired correctly only if both tables are already sorted by
     * the same order compareRows uses.
     */
    private List<ComparisonRow> buildRows(ExcelExportTable firstTable, ExcelExportTable secondTable) {
        int firstIndex = 0;
        int secondIndex = 0;
        List<ComparisonRow> result = new ArrayList<>();
        while (firstIndex < firstTable.getRowCount() && secondIndex < secondTable.getRowCount()) {
            int comparison = compareRows(firstTable, firstIndex, secondTable, secondIndex);
            if (comparison == 0) {
                // For example, values 100 and 70 give a difference of 30, so the row is kept,
                // while 70 and 70 give 0 and the row is dropped.
                long difference = getValueColumn(firstTable, firstIndex) - getValueColumn(secondTable, secondIndex);
                if (difference != 0) {
                    result.add(new ComparisonRow(firstIndex, secondIndex));
                }
                firstIndex++;
                secondIndex++;
            } else if (comparison < 0) {
                long value = getValueColumn(firstTable, firstIndex);
                if (value != 0) {
                    result.add(new ComparisonRow(firstIndex, -1));
                }
                firstIndex++;
            } else {
                long value = getValueColumn(secondTable, secondIndex);
                if (value != 0) {
                    result.add(new ComparisonRow(-1, secondIndex));
                }
                secondIndex++;
            }
        }
        // Once one table is exhausted, every remaining row of the other is added, whatever its
        // value.
        while (firstIndex < firstTable.getRowCount()) {
            result.add(new ComparisonRow(firstIndex, -1));
            firstIndex++;
        }
        while (secondIndex < secondTable.getRowCount()) {
            result.add(new ComparisonRow(-1, secondIndex));
            secondIndex++;
        }
        return result;
    }

    private long getValueColumn(ExcelExportTable table, int rowIndex) {
        return toLongValue(table.getDataItem(rowIndex, 8));
    }

    /**
     * Source values may be numeric strings or Long objects; a non-numeric string throws
     * NumberFormatException, and any other type throws ClassCastException.
     */
    private long toLongValue(Object value) {
        if (value instanceof String) {
            return Long.valueOf( (String) value);
        }
        return (Long) value;
    }

    /**
     * Compares source columns 0 to 7 as strings, so the ordering is lexicographic: "10" sorts
     * before "9". The result is the first non-zero String.compareTo result, or 0 when all eight
     * match.
     */
    private int compareRows(ExcelExportTable firstTable, int firstRowIndex, ExcelExportTable secondTable, int secondRowIndex) {
        for (int i = 0; i < 8; i++) {
            // A null cell is compared as the empty string, so it sorts before any non-empty value.
            String firstValue = (firstTable.getDataItem(firstRowIndex, i) == null) ? "" : firstTable.getDataItem(firstRowIndex, i).toString();
            String secondValue = (secondTable.getDataItem(secondRowIndex, i) == null) ? "" : secondTable.getDataItem(secondRowIndex, i).toString();
            int result = firstValue.compareTo(secondValue);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private final class ComparisonRow {

        /**
         * Zero-based row index in the matching source table, or -1 when the key is absent there.
         */
        private int firstRow;
        private int secondRow;

        private ComparisonRow(int firstRow, int secondRow) {
            this.firstRow = firstRow;
            this.secondRow = secondRow;
        }

        /**
         * For matched rows, both tables hold equal key strings, so reading only the first table is
         * enough.
         */
        private Object getCell(int columnIndex) {
            if (firstRow >= 0) {
                return firstTable.getDataItem(firstRow, columnIndex);
            }
            return secondTable.getDataItem(secondRow, columnIndex);
        }
        private long getDifference() {

            return getFirstValue() - getSecondValue();
        }

        /**
         * A missing side counts as 0, so a row found only in the second table with value 40 shows
         * first 0, second 40 and difference -40.
         */
        private long getFirstValue() {
            return (firstRow >= 0 ? toLongValue(firstTable.getDataItem(firstRow, 8)) : 0);
        }

        private long getSecondValue() {
            return (secondRow >= 0 ? toLongValue(secondTable.getDataItem(secondRow, 8)) : 0);
        }
    }
}
