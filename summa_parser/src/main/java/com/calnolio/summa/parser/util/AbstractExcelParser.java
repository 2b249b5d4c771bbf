/*
 * Base for parsers that read Excel workbooks. parse delegates to doParse and, in a finally block,
 * closes each workbook opened through openWorkbook, then resets the list. Subclasses override
 * either doParse variant; the no-argument one throws unless overridden. isEmpty reports whether a
 * row has no non-blank cell.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.io.File;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.ArrayUtil;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelWorkbook;

/**
 * Subclass should overwrite {@link #doParse(ProcessLogger)} and use facility methods
 * to manage opening excel files. Opened workbooks are closed after parsing.
 *
 * @see #openWorkbook(File, ProcessLogger)
 */
public abstract class AbstractExcelParser extends AbstractSuSaParser {

    /**
     * Workbooks opened during the current parse. openWorkbook appends to this array and parse
     * resets it, so it only spans one run.
     */
    private ExcelWorkbook[] workbooks = new ExcelWorkbook[0];


    @Override
    public SuSaDocument parse(ProcessLogger processLogger) throws ImportParseException, UserAbortedException {
        // The finally block runs on normal return, on ImportParseException and on
        // UserAbortedException alike.
        try {
            return doParse(processLogger);
        } finally {
            // close all workbooks opened during parsing
            for (ExcelWorkbook wb : this.workbooks) {
                wb.close();
            }

            // remove reference so the workbooks can be cleaned from memory
            this.workbooks = new ExcelWorkbook[0];
        }
    }


    /**
     * The default ignores the logger and forwards to the no-argument doParse.
     */
    @SuppressWarnings("UnusedParams")
    protected SuSaDocument doParse(ProcessLogger processLogger) throws ImportParseException, UserAbortedException {
        return doParse();
    }

    protected SuSaDocument doParse() throws ImportParseException {
        throw new UnsupportedOperationException("overwrite this method or doParse(ProcessLogger)");
    }


    /**
     * Logs the opening step, creates the workbook from the file URI and records it so parse can
     * close it later. ExcelException becomes ImportParseException with the target exception as its
     * cause; a workbook that failed to open is never recorded.
     */
    protected ExcelWorkbook openWorkbook(File excelFile, ProcessLogger processLogger) throws ImportParseException, UserAbortedException {
        processLogger.logProcess(UIText.textDE("Excel-Datei '%1' \u00f6ffnen")
            .param("%1", Text.safeValueOf(excelFile.getName()))
            .build());

        try {
            ExcelWorkbook wb = ExcelHandler.get().createWorkbook(JREExcelUtil.getFileURI(excelFile));
            this.workbooks = (ExcelWorkbook[]) ArrayUtil.addToArray(workbooks, wb, new ExcelWorkbook[0]);
            return wb;
        } catch (ExcelException e) {
            throw new ImportParseException((Data) LNException.getMessageDataFrom(e), (Throwable) e.getTargetException());
        }
    }


    /**
     * Returns true when every cell up to getColumnCount is null or whitespace. A row with zero
     * columns counts as empty.
     */
    protected boolean isEmpty(ExcelRow excelRow) {
        for (int i = 0; i < excelRow.getColumnCount(); i++) {
            String val = excelRow.getOrCreateCell(i).getStringValue();

            if (val != null && val.trim().length() > 0) {
                return false;
            }
        }

        return true;
    }

}
