/*
 * Holds the date parsed from a sheet cell. Parsing happens in the constructor, so an invalid date
 * fails while the row is read, before any container is built.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.imdb.string.WrongCharacterException;

import calnolio.plaf.jre.service.excel.JREExcelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Datum einer Excel-Zelle.
 */

class ExcelCellDay extends ExcelCell {

    @NotNull
    private Date date;

    public ExcelCellDay(int row, int column, ExcelBESheetContainer sheetContainer)
              throws ImportParseException {
        super(row, column);
        // JREExcelUtil.parseDate either returns a date or throws, so a constructed object always
        // holds the parsed date.
        this.date = parseCellDate(sheetContainer, row, column);
    }

    @NotNull
    public Date getValue() {
        return date;
    }

    /**
     * Liest das Datum aus der angegebenen Zelle.
     *
     * @throws com.calnolio.lisa.util.ImportParseException wenn das Datum ungueltig ist
     */
    @NotNull
    private Date parseCellDate(ExcelBESheetContainer sheetContainer, int row_i, int column_i)
            throws ImportParseException {
        final String value = sheetContainer.getValue(row_i, column_i);
        try {
            return JREExcelUtil.parseDate(value);
        } catch (WrongCharacterException e) {
            // The failure is reported with the cell name, the raw text and the expected format
            // 'TT.MM.JJJJ', and the parse exception is kept as the cause.
            throw new ImportParseException(UIText
                    .textDE("%1: Das Datum %2 ist ung\u00fcltig oder liegt nicht im Format 'TT.MM.JJJJ' vor.")
                    .param("%1", (Data) Text.safeValueOf(sheetContainer.getCellName(row_i, column_i)))
                    .param("%2", (Data) Text.safeValueOf(value))
                    .build(), e);
        }
    }
}
