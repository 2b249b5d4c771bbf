package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.excel.columnrowhandler.ColumnRowHandlerManager;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;

/**
 * Hilfsklasse für das Kopieren von Inhalten in mehrere Zeilen hinein.
 */
public class ExcelReportingFillrowsCommand extends AbstractExcelReportingFillCommand {


    // Konstruktor *********************************************************************************

    public ExcelReportingFillrowsCommand(ExcelCell cell, StringTokenizer tokenizer, String constantText)
            throws ExcelException {
        super(cell, tokenizer, constantText);
    }

    // **** Abstraktionen *************************************************************************

    @Override
    public void modifySheet(ExcelReportingValueContext context, ColumnRowHandlerManager columnRowManager)
            throws ExcelException {
        // The values are resolved once and used both to fill the rows and to size the handler.
        List list = resolveCachedValues(this, context);
        modifyRows(context, getCell(), list);
        if (hasConditionParameter()) {
            // The handler covers as many rows as were filled, and is registered only when a
            // condition parameter exists.
            columnRowManager.addRowHandler(getCell(), list.size());
        }
    }

    // **** Hilfsfunktionen ************************************************************

    /**
     * Kopiert die angegebenen Werte in die benachbarten Zeilen. Dabei werden die bestehenden Zeilen
     * nach unten verschoben, um Platz für die Daten zu machen.
     *
     * @param reportingContext der aktuelle Context dieser Berechnung
     * @param firstCell        die erste Zelle, die die Werte enthalten wird
     * @param values           die neuen Inhalte dieser nachfolgenden Zellen
     * @throws ExcelException wenn das Einfügen oder Befüllen der Zeilen fehlschlägt
     */
    public static void modifyRows(ExcelReportingValueContext reportingContext, ExcelCell firstCell, List values)
            throws ExcelException {
        // With an empty list no rows are removed. Only cells in this row that hold reporting
        // content are cleared, and other cells keep their values.
        if (values.isEmpty()) {
            for (Iterator iter = firstCell.getSheet().getOrCreateRow(firstCell.getRowIndex()).iterator(); iter.hasNext();) {
                ExcelCell currentCell = (ExcelCell) iter.next();
                // wenn die Zelle einen Reporting-Inhalt besitzt, wird sie geleert
                if (reportingContext.getCellContent(currentCell) != null) {
                    currentCell.setValue("", false);
                }
            }
            return;
        }

        // Erst einmal Platz für die Daten machen, indem nachfolgende Zeilen nach unten verschoben werden
        final int firstRow = firstCell.getRowIndex();
        try {
            // This inserts n-1 rows at the first row. For example, 3 values at row 10 insert 2
            // rows, and the original row moves to 12, which is lastRow.
            firstCell.getSheet().insertRows(firstRow, values.size() - 1, true);
        } catch (ExcelException e) {
            // Insert errors are always reported at the starting cell, even when the exception
            // names another cell.
            throw ExcelUtil.buildException(firstCell, e);
        }

        // Der Inhalt der Zelle(n) der letzten Zeile muss als Quelle für die darüberliegenden Zellen
        // verwendet werden.
        int lastRow = firstRow + values.size() - 1;

        // Dann jeden der gegebenen Werte in die jetzt leeren Zellen kopieren
        int rowIndex = firstRow;
        int columnIndex = firstCell.getColumnIndex();
        ExcelSheet sheet = firstCell.getSheet();
        for (int i = 0; i < values.size() - 1; i++) {
            final ExcelRow row = sheet.getOrCreateRow(lastRow);
            // The template row is made visible before it is copied, so the new rows are not
            // created with zero height; the template row also stays visible afterwards.
            if(row.isZeroHeight()){
                row.setZeroHeight(false);
            }
            try {
                row.copyTo(rowIndex);
            } catch (ExcelException e) {
                final ExcelCell cell = e.getCell() == null ? firstCell : e.getCell();
                // The error names the sheet and column of the failing cell but always the first
                // row.
                throw ExcelUtil.buildException(ExcelUtil.getCellName(cell.getSheet().getName(), firstRow, cell.getColumnIndex()), e);
            }
            // The row is copied first and the value written afterwards; in the reverse order the
            // copy would overwrite the value.
            sheet.getOrCreateCell(rowIndex, columnIndex).setValue(values.get(i), false);
            rowIndex++;
        }
        // Und die Ursprungszelle mit dem letzten Element belegen
        sheet.getOrCreateCell(lastRow, columnIndex).setValue(values.get(values.size() - 1), false);
    }
}
