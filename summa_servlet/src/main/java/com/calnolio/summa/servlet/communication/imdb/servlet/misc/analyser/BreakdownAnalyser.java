/*
 * Compares two Excel object-count breakdowns and returns a table report of the classes whose
 * object count or byte size differs between them. Each workbook is read into a map from class name
 * to its count and size. Classes found in only one workbook count as zero in the other. When
 * nothing differs, a one-row placeholder report is returned instead of an empty table.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser;

import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.uri.FileURI;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelWorkbook;

public class BreakdownAnalyser
{
    /**
     * Reports a row for every class whose stats differ, with both deltas computed as old minus
     * new; a read failure in either workbook is rethrown as an IllegalStateException.
     */
    public SimpleTableReport analyseBreakDowns(String oldBreakdownFileName, String newBreakdownFileName)
    {
        FileURI oldUri = JREExcelUtil.getFileURI(new File(oldBreakdownFileName));
        FileURI newUri = JREExcelUtil.getFileURI(new File(newBreakdownFileName));
        try
        {
            ExcelWorkbook oldWorkbook = ExcelHandler.get().createWorkbook(oldUri);
            ExcelWorkbook newWorkbook = ExcelHandler.get().createWorkbook(newUri);
            // Both maps are built before comparing, so one pass over each can find changed,
            // removed and added classes.
            Map<String, ObjectStats> oldMap = readWorkbookStats(oldWorkbook);
            Map<String, ObjectStats> newMap = readWorkbookStats(newWorkbook);
            ColumnValueHandler warningMessages = new ColumnValueHandler();
            for(Map.Entry<String, ObjectStats> oldEntry : oldMap.entrySet())
            {
                String className = oldEntry.getKey();
                ObjectStats oldClassStats = oldEntry.getValue();
                ObjectStats newClassStats = newMap.get(className);

                // A class missing from the new workbook gives a null here, and equals returns
                // false for null, so removed classes are reported too.
                if(!oldClassStats.equals(newClassStats))
                {
                    if(newClassStats == null)
                    {
                        // Example: old stats count 10 and size 400 with no new entry become new
                        // stats of 0 and 0, giving a count delta of 10 and a size delta of 400.
                        newClassStats = new ObjectStats(0, 0);
                    }
                    addBreakdownColumns(warningMessages, className, oldClassStats, newClassStats);
                }
            }
            // Classes present in both workbooks were already handled above, so this pass only adds
            // classes new in the second file; their deltas come out negative, e.g. count 3 gives
            // delta -3.
            for(Map.Entry<String, ObjectStats> newEntry : newMap.entrySet())
            {
                if(!oldMap.containsKey(newEntry.getKey()))
                {
                    addBreakdownColumns(warningMessages, newEntry.getKey(), new ObjectStats(0, 0), newEntry.getValue());
                }
            }
            SimpleTableReport warningsSimpleTableReport = new SimpleTableReport();
            warningMessages.fill(warningsSimpleTableReport, true);
            // Replaces a report with no rows by the placeholder so callers always get at least one
            // row to show.
            if(warningsSimpleTableReport.isEmptyRowList())
            {
                warningsSimpleTableReport = createEmptyReport();
            }
            return warningsSimpleTableReport;
        }
        catch (ExcelException e)
        {
            throw new IllegalStateException("Unable to read the excel file.");
        }
    }

    private SimpleTableReport createEmptyReport()
    {
        SimpleTableReport report = new SimpleTableReport();
        report.addLeftColumn(Text.NIL);
        report.addRow().addValue("Keine Ergebnisse vorhanden");
        return report;
    }

    /**
     * Adds one report row of seven columns: the class name, both counts and their delta, then both
     * sizes and their delta, with each delta computed as old minus new.
     */
    private void addBreakdownColumns(ColumnValueHandler warningsHandler, String className,
            ObjectStats oldClassStats, ObjectStats newClassStats)
    {
        List<ColumnValue> values = new ArrayList<>();
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Klassenname")},
                "ClassName", "ClassName", false, className, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Anzahl Datei_1")},
                "ObjectCount", "ObjectCount", false, oldClassStats.count, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Anzahl Datei_2")},
                "ObjectCount", "ObjectCount", false, newClassStats.count, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Anzahl Delta")},
                "ObjectCountDelta", "ObjectCountDelta", false, oldClassStats.count - newClassStats.count, Symbol.NIL,
                null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Größe Datei_1 in bytes")},
                "ObjectSize", "ObjectSize", false, oldClassStats.size, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Größe Datei_2 in bytes")},
                "ObjectSize", "ObjectSize", false, newClassStats.size, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Größe Delta in bytes")},
                "ObjectSizeDelta", "ObjectSizeDelta", false, oldClassStats.size - newClassStats.size, Symbol.NIL, null,
                false));
        warningsHandler.addColumnValues(values.toArray(new ColumnValue[values.size()]));
    }

    /**
     * Reads the first sheet, taking the class name from column 0, the object count from column 1
     * and the byte size from column 2 of each row.
     */
    private Map<String, ObjectStats> readWorkbookStats(ExcelWorkbook workbook)
            throws ExcelException
    {
        Map<String, ObjectStats> workbookClassMap = new HashMap<>();
        ExcelSheet sheet = workbook.getSheet(0);
        String className = "";
        // Row 0 is skipped, so data is read from the second row onwards.
        for(int i = 1; i < sheet.getRowCount(); i++)
        {
            if(sheet.isEmptyRow(i))
            {
                continue;
            }
            for(Iterator iterator = sheet.getOrCreateRow(i).iterator(); iterator.hasNext(); )
            {
                ExcelCell cell = (ExcelCell)iterator.next();
                if(cell.getColumnIndex() == 0)
                {
                    // Count and size cells in columns 1 and 2 are stored on the class named most
                    // recently in column 0, which the row iterator is expected to deliver first.
                    className = cell.getStringValue();
                    // a first-column value containing ':' ends the class table
                    if(className.contains(":"))
                    {
                        // Returns at once, without adding this row, so every row after the marker
                        // is ignored.
                        return workbookClassMap;
                    }
                    // A repeated class name replaces the earlier entry, so only the last row for a
                    // class is kept.
                    workbookClassMap.put(className, new BreakdownAnalyser.ObjectStats(0, 0));
                }
                else if(cell.getColumnIndex() == 1)
                {
                    // Numeric cells are read as double and truncated toward zero, e.g. 12.9
                    // becomes 12.
                    long count = (long)cell.getDoubleValue();
                    workbookClassMap.get(className).count = count;
                }
                else if(cell.getColumnIndex() == 2)
                {
                    long size = (long)cell.getDoubleValue();
                    workbookClassMap.get(className).size = size;
                }
            }
        }
        return workbookClassMap;
    }

    /**
     * Mutable holder for one class's object count and total size; readWorkbookStats fills in the
     * fields after creating it with zeros.
     */
    private static class ObjectStats
    {
        private long count;
        private long size;

        private ObjectStats(long count, long size)
        {
            this.count = count;
            this.size = size;
        }

        /**
         * Two stats are equal when both count and size match; the comparison widens the long
         * fields to double.
         */
        @Override
        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            if((o == null) || (getClass() != o.getClass()))
            {
                return false;
            }
            ObjectStats that = (ObjectStats)o;
            if(Double.compare(that.count, count) != 0)
            {
                return false;
            }
            if(Double.compare(that.size, size) != 0)
            {
                return false;
            }
            return true;
        }

        /**
         * Hashes the double bit patterns of the same two fields that equals compares, so equal
         * stats give equal hashes.
         */
        @Override
        public int hashCode()
        {
            long temp = Double.doubleToLongBits(count);
            int result = (int)(temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(size);
            result = 31 * result + (int)(temp ^ (temp >>> 32));
            return result;
        }
    }
}
