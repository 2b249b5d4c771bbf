/*
 * Reads a reporting template workbook and hands each reporting item it finds to a Handler. An item
 * is a cell whose text starts with '~', parsed into a function, placeholder or command. Before
 * scanning, formulas stored in a "_lnEdgarSaveSpace" sheet are written back into their target
 * cells, and those cells are recorded in the caller's map by sheet name. During the scan, recorded
 * formula cells lose their workbook qualifier. Per-cell exceptions go to handleException and
 * scanning goes on unless the handler rethrows; doFinalization runs once at the end.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.summa.database.model.excel.reporting.items.AbstractExcelReportingNameCommand;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCellContent;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCommand;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingConstant;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingFunction;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingParameter;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingPlaceholder;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingUntypedReferenceVariable;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingVariable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.WrongCharacterException;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.CellType;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellCoordinate;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

public class ExcelReportingParser {

    /**
     * Marks a reporting keyword, but only when it is the first character of the cell text.
     */
    private static final char PREFIX_CHAR = '~';
    /**
     * Matched against the lowercased formula: bracketed digits, '!', then the fixed literal and
     * anything after it.
     */
    private static final Pattern CALNOLIO_FORMULA_PATTERN = Pattern.compile("\\[\\d+\\]!lucanet.*");

    /**
     * The order of checks decides the type when a string fits several: variable, then placeholder
     * (flag true), then constant. Anything else becomes an untyped reference, so this never
     * returns null.
     */
    public static ExcelReportingParameter createReportingParameter(ExcelCell cell, String contentString) throws ExcelException {
        if (ExcelReportingVariable.isVariable(contentString)) {
            return ExcelReportingVariable.create(cell, contentString);
        }
        if (ExcelReportingPlaceholder.isPlaceholder(contentString, true)) {
            return ExcelReportingPlaceholder.create(cell, contentString, true);
        }
        if (ExcelReportingConstant.isConstant(contentString)) {
            return ExcelReportingConstant.create(cell, contentString);
        }
        return new ExcelReportingUntypedReferenceVariable(cell, contentString);
    }

    /**
     * Receives the text with the '~' already removed, so "~foo" arrives as "foo". Function wins
     * over placeholder (flag false), which wins over command; text matching none throws an
     * ExcelException whose message contains the text.
     */
    private static ExcelReportingCellContent parseCellContent(ExcelCell cell, String content) throws ExcelException {
        if (ExcelReportingFunction.isFunction(content)) {
            return ExcelReportingFunction.create(cell, content);
        } else if (ExcelReportingPlaceholder.isPlaceholder(content, false)) {
            return ExcelReportingPlaceholder.create(cell, content, false);
        } else if (ExcelReportingCommand.isCommand(content)) {
            return ExcelReportingCommand.create(cell, content);
        } else {
            throw ExcelUtil.buildException(cell, UIText.textDE("Ungültiges Schlüsselwort: '%1' ist weder eine gültige Funktion noch ein gültiger Platzhalter!").
                    param("%1", (Data) Text.safeValueOf(content)).build());
        }
    }

    /**
     * The save-space step must run first, because detectCellContent looks up the cells it records
     * in reportingCellsMap.
     */
    public void parse(ExcelWorkbook reportingSourceTemplate, Handler handler, Map<String, Set<ExcelCellCoordinate>> reportingCellsMap) throws ExcelException {
        applySaveSpaceFormulas(reportingSourceTemplate, reportingCellsMap);
        for (int sheetIndex = 0; sheetIndex < reportingSourceTemplate.getSheetCount(); sheetIndex++) {
            final ExcelSheet sheet = reportingSourceTemplate.getSheet(sheetIndex);
            for (int rowIndex = 0, rowCount = sheet.getRowCount(); rowIndex < rowCount; rowIndex++) {
                // Skipping empty rows here avoids creating them through getOrCreateRow.
                if (sheet.isEmptyRow(rowIndex)) {
                    continue;
                }
                for (final ExcelCell cell : sheet.getOrCreateRow(rowIndex)) {
                    try {
                        final ExcelReportingCellContent content = detectCellContent(cell, reportingCellsMap);
                        if (content != null) {
                            handler.reportingCellContentDetected(content);
                        }
                        // A name command is reported twice: once as generic content and again
                        // through handleNameCommand.
                        if (content instanceof AbstractExcelReportingNameCommand) {
                            handler.handleNameCommand((AbstractExcelReportingNameCommand) content);
                        }
                    } catch (ExcelException e) {
                        handler.handleException(e);
                    }
                }
            }
        }
        handler.doFinalization();
    }

    // Restores calnolio formulas stored in the save-space sheet into their target cells and registers those cells
    private void applySaveSpaceFormulas(ExcelWorkbook reportingSourceTemplate, Map<String, Set<ExcelCellCoordinate>> reportingCellsMap) throws ExcelException {
        String lnEdgarSaveSpace = "_lnEdgarSaveSpace";
        if (!reportingSourceTemplate.containsSheet(lnEdgarSaveSpace)) {
            return;
        }

        ExcelSheet edgarSaveSpaceSheet = reportingSourceTemplate.getSheet(lnEdgarSaveSpace);
        ExcelVersion version = reportingSourceTemplate.getWorkbookExcelVersion();
        // Rows are walked from the bottom, so removing row i never touches an index still to be
        // visited. Row 0 is never read.
        for (int i = edgarSaveSpaceSheet.getRowCount() - 1; i > 0; i--) {
            if (edgarSaveSpaceSheet.isEmptyRow(i)) {
                continue;
            }
            ExcelRow row = edgarSaveSpaceSheet.getOrCreateRow(i);
            // Each save-space row holds the target sheet name in column 0, the cell address in
            // column 1 and the formula text in column 2.
            ExcelCell formulaCell = row.getOrCreateCell(2);
            // The "calnolio" check ignores case.
            if (formulaCell.getStringValue().toLowerCase().contains("calnolio")) {
                String targetSheetName = row.getOrCreateCell(0).getStringValue();
                // The address must look like "$B$12". Dropping the first char gives "B$12"; the
                // '$' becomes a space, giving "B 12", which splits into ["B", "12"].
                String targetCellAddress = row.getOrCreateCell(1).getStringValue().substring(1);
                String[] targetCellCoordinate = targetCellAddress.replace("$"," ").split(" ", 2);
                // Converts the 1-based row from the address to the 0-based index, so "12" becomes
                // 11.
                int targetCellRow = Integer.parseInt(targetCellCoordinate[1]) - 1;
                int targetCellColumn = parseColumnIndex(targetCellCoordinate[0], version);

                ExcelCell reportingCell = reportingSourceTemplate.getSheet(targetSheetName)
                        .getOrCreateCell(targetCellRow, targetCellColumn);

                String cellFormulaString = formulaCell.getStringValue();
                int idx = cellFormulaString.indexOf("=");
                // Only formula text starting with '=' is written and registered. Any row whose
                // formula mentions calnolio is removed even when it is not applied.
                if (idx == 0) {
                    // Drops the leading '=', so "=F(A1)" is stored as "F(A1)".
                    reportingCell.setCellFormula(cellFormulaString.substring(idx + 1));
                    // Coordinates are stored 0-based under the sheet name, the same form
                    // isCellRegistered builds for its lookup.
                    reportingCellsMap.computeIfAbsent(targetSheetName, k -> new HashSet<>())
                            .add(new ExcelCellCoordinate(targetCellRow, targetCellColumn));
                }
                edgarSaveSpaceSheet.removeRow(i);
            }
        }
    }

    /**
     * Converts the column parser's WrongCharacterException into an ExcelException, so callers deal
     * with one exception type.
     */
    private int parseColumnIndex(String column, ExcelVersion version) throws ExcelException {
        try {
            return JREExcelUtil.parseColumn(column, version);
        } catch (WrongCharacterException e) {
            throw new ExcelException(e);
        }
    }

    /**
     * Only string cells and the three formula types are examined. Plain numbers and every other
     * type return null and are never reported.
     */
    private static ExcelReportingCellContent detectCellContent(ExcelCell cell, Map<String, Set<ExcelCellCoordinate>> reportingCellsMap) throws ExcelException {
        final CellType cellType = cell.getCellType();
        if (cellType == CellType.CELL_TYPE_STRING
                || cellType == CellType.CELL_TYPE_ERROR_FORMULA
                || cellType == CellType.CELL_TYPE_NUMBER_FORMULA
                || cellType == CellType.CELL_TYPE_STRING_FORMULA) {
            return parseTypedCellContent(cell, cellType, cell.getStringValue(), reportingCellsMap);
        }
        return null;
    }

    private static ExcelReportingCellContent parseTypedCellContent(ExcelCell cell, CellType cellType, String cellValue, Map<String, Set<ExcelCellCoordinate>> reportingCellsMap) throws ExcelException {
        // Registered formula cells with a workbook-qualified calnolio reference get the qualifier stripped
        if ((cellType == CellType.CELL_TYPE_ERROR_FORMULA ||
                cellType == CellType.CELL_TYPE_NUMBER_FORMULA ||
                cellType == CellType.CELL_TYPE_STRING_FORMULA)
                && isCellRegistered(cell, reportingCellsMap)) {
            String formulaString = cell.getFormulaString();
            // Matches a lowercased formula such as "[1]!CalnoLio(...)". The split is done on the
            // original string at the first '!' only, so the call keeps its case and any later '!'.
            if (CALNOLIO_FORMULA_PATTERN.matcher(formulaString.toLowerCase()).matches()) {
                // Splits at the first '!' only, so "[1]!F(x!y)" becomes "F(x!y)". Returning null
                // means this cell is not reported in this pass, even if its value starts with '~'.
                cell.setCellFormula(formulaString.split("[!]", 2)[1]);
                return null;
            }
        }
        // A null or empty value gets past here as "not an item" rather than throwing.
        if (!startsWithPrefixChar(cellValue)) {
            return null;
        } else {
            // A lone "~" has no keyword after the prefix, so it is reported as an error instead of
            // parsed.
            if (cellValue.length() == 1) {
                throw ExcelUtil.buildException(cell, UIText.textDE("Das Zeichen '%1' kennzeichnet den Beginn einer Funktion oder eines Platzhalters!").
                        param("%1", (Data) Text.safeValueOf(Character.toString(PREFIX_CHAR))).build());
            }
        }
        return parseCellContent(cell, cellValue.substring(1));
    }

    /**
     * A sheet with no recorded cells gives false without a coordinate lookup.
     */
    private static boolean isCellRegistered(ExcelCell cell, Map<String, Set<ExcelCellCoordinate>> reportingCellsMap) {
        boolean registered = false;
        Set<ExcelCellCoordinate> coordinates = reportingCellsMap.get(cell.getSheet().getName());
        if (coordinates != null) {
            registered = coordinates.contains(new ExcelCellCoordinate(cell.getRowIndex(), cell.getColumnIndex()));
        }
        return registered;
    }

    private static boolean startsWithPrefixChar(String value) {
        // The indexOf check is true only when the prefix is at position 0. Null and empty strings
        // give false.
        return value != null && value.length() > 0 && value.indexOf(PREFIX_CHAR) == 0;
    }

    /**
     * parse calls reportingCellContentDetected for each item and handleNameCommand after it for
     * name commands. handleException is called per failed cell and doFinalization once at the end.
     * Any method declaring ExcelException may throw it to stop parsing.
     */
    public interface Handler {
        void reportingCellContentDetected(ExcelReportingCellContent content);
        void handleNameCommand(AbstractExcelReportingNameCommand content) throws ExcelException;
        void handleException(ExcelException e) throws ExcelException;
        void doFinalization() throws ExcelException;
    }

}
