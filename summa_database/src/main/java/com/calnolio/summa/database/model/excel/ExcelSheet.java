package com.calnolio.summa.database.model.excel;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_util.FormatUtil;
import ln.base_util.LNStringTokenizer;

import calnolio.service.excel.ExcelUtil;

public class ExcelSheet {

    private static final Pattern unicodeEscapePattern = Pattern.compile("\\\\u[0-9A-Fa-f]{4}");

    private String excelFileName;
    private String name;
    /**
     * One more than the largest 0-based row parsed, so a sheet whose only cell is at input row 5
     * reports 5 rows although rows 1 to 4 are empty.
     */
    private int rowCount;
    private int columnCount;

    /**
     * Both equals and hashCode use row and column, so the fresh key built in getValue finds the
     * stored entry.
     */
    private static class CellKey {
        private final int row;
        private final int column;

        private CellKey(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CellKey cellKey = (CellKey) o;
            if (column != cellKey.column) return false;
            if (row != cellKey.row) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = row;
            result = 31 * result + column;
            return result;
        }
    }

    private Map<CellKey, String> cells = new HashMap<CellKey, String>();

    private ExcelSheet(String s) {
        parse(s);
    }

    public String getCellName(int row, int column) {
        return ExcelUtil.getCellName(getName(), row, column);
    }

    public String getRowName(int row) {
        return ExcelUtil.getRowName(getName(), row);
    }

    public String getExcelFileName() {
        return excelFileName;
    }

    public String getName() {
        return name;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getValue(int row, int column) {
        String result = cells.get(new CellKey(row, column));
        if (result == null)
            result = "";
        // Stored values keep their whitespace, but callers always get trimmed text.
        return result.trim();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ExcelFileName = ").append(excelFileName).append("\n");
        for (int row = 0; row < getRowCount(); row++) {
            b.append(row).append(": ");
            for (int column = 0; column < getColumnCount(); column++) {
                b.append(FormatUtil.left(getValue(row, column), 15)).append("  ");
            }
            b.append("\n");
        }
        return b.toString();
    }

    // Header holds file and sheet name; each following "<Row>" part holds column, row (1-based) and value.
    private void parse(String s) {
        LNStringTokenizer t1 = new LNStringTokenizer(s, "<Row>");
        LNStringTokenizer t2 = new LNStringTokenizer(t1.nextToken(), "<>");
        excelFileName = unescape(t2.nextToken());
        name = unescape(t2.nextToken());

        while (t1.hasMoreTokens()) {
            s = t1.nextToken();
            t2 = new LNStringTokenizer(s, "<>");
            // Input column 3 and row 7 store the value at row 6, column 2, and raise the counts to
            // at least 7 rows and 3 columns; a non-numeric token throws NumberFormatException.
            int column = Integer.parseInt(t2.nextToken()) - 1;
            int row = Integer.parseInt(t2.nextToken()) - 1;
            s = unescape(t2.nextToken());
            // A repeated position replaces the earlier value.
            cells.put(new CellKey(row, column), s);
            rowCount = Math.max(rowCount, row + 1);
            columnCount = Math.max(columnCount, column + 1);
        }
    }

    private String unescape(String s) {
        Matcher m = unicodeEscapePattern.matcher(s);

        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference or
            // escape.
            m.appendReplacement(buf, Matcher.quoteReplacement(Character.toString(parseHexChar(m.group()))));
        }
        m.appendTail(buf);

        return buf.toString();
    }

    private char parseHexChar(String s) {
        if (s.startsWith("\\u")) {
            s = s.substring(2);
        }
        return (char) Integer.parseInt(s, 16);
    }
}
