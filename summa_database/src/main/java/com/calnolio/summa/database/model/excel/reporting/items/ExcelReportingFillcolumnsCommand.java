package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.excel.columnrowhandler.ColumnRowHandlerManager;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import java.util.List;
import java.util.StringTokenizer;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;

/**
 * Hilfsklasse für das Kopieren von Inhalten in mehrere Spalten hinein.
 */
public class ExcelReportingFillcolumnsCommand extends AbstractExcelReportingFillCommand {


    // Konstruktor *********************************************************************************

    public ExcelReportingFillcolumnsCommand(ExcelCell cell, StringTokenizer tokenizer, String constantText)
            throws ExcelException {
        super(cell, tokenizer, constantText);
    }

    // **** Abstraktionen *************************************************************************

    @Override
    public void modifySheet(ExcelReportingValueContext context, ColumnRowHandlerManager columnRowManager)
            throws ExcelException {
        // The values are resolved once and used both to fill the columns and to size the handler.
        List list = resolveCachedValues(this, context);
        modifyColumns(getCell(), list);
        if (hasConditionParameter()) {
            // The handler covers as many columns as were filled, and is registered only when a
            // condition parameter exists.
            columnRowManager.addColumnHandler(getCell(), list.size());
        }
    }

    // **** Hilfsfunktionen ************************************************************************

    /**
     * Kopiert die angegebenen Werte in die benachbarten Spalten. Dabei werden die bestehenden Spalten
     * nach rechts verschoben, um Platz für die Daten zu machen.
     *
     * @param firstCell die erste Zelle, die die Werte enthalten wird
     * @param values    die neuen Inhalte dieser nachfolgenden Zellen
     * @throws ExcelException wenn das Einfügen oder Befüllen der Spalten fehlschlägt
     */
    public static void modifyColumns(ExcelCell firstCell, List values) throws ExcelException {
        // With an empty list the cell is cleared, and no columns are inserted or removed.
        if (values.isEmpty()) {
            firstCell.setValue("", false);
            return;
        }
        // A single value is written in place without inserting columns.
        if (values.size() == 1) {
            firstCell.setValue(values.get(0), false);
            return;
        }

        // Erst einmal Platz für die Daten machen, indem nachfolgende Spalten nach rechts verschoben werden
        int firstColumn = firstCell.getColumnIndex();
        try {
            // This inserts n-1 columns at the first column. For example, 4 values at column 5
            // insert 3 columns, and the original column moves to 8, which is lastColumn.
            firstCell.getSheet().insertColumns(firstColumn, values.size() - 1, true);
        } catch (ExcelException e) {
            // If the exception carries no cell, the error is reported at the starting cell.
            final ExcelCell cell = e.getCell() == null ? firstCell : e.getCell();
            throw ExcelUtil.buildException(cell, e);
        }

        // Der Inhalt der Zelle(n) der letzten Spalte muss als Quelle für die links davon liegenden Zellen
        // verwendet werden.
        int lastColumn = firstColumn + values.size() - 1;

        // Dann jeden der gegebenen Werte in die jetzt leeren Zellen kopieren
        int columnIndex = firstColumn;
        int rowIndex = firstCell.getRowIndex();
        ExcelSheet sheet = firstCell.getSheet();
        for (int i = 0; i < values.size() - 1; i++) {
            // The column is copied first and the value written afterwards; in the reverse order
            // the copy would overwrite the value.
            sheet.copyColumnTo(lastColumn, columnIndex);
            sheet.getOrCreateCell(rowIndex, columnIndex).setValue(values.get(i), false);
            columnIndex++;
        }
        // Und die Ursprungszelle mit dem letzten Element belegen
        sheet.getOrCreateCell(rowIndex, lastColumn).setValue(values.get(values.size() - 1), false);
    }

}
