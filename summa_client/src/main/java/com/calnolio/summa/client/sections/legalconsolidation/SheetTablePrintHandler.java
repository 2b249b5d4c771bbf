/*
 * Prints a sheet table with the given data as a centered page header. The print framework takes
 * the content from getPrintableComponent and the header from getHeader. Both read the two fields,
 * which setSheetAndData fills at construction and can replace later, so one handler can print a
 * different sheet.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.sheet.SheetTable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Print handler for a sheet table with the given data as centered header.
 */
class SheetTablePrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler {

    private SheetTable sheetTable;

    private Data data;

    SheetTablePrintHandler(String printJobName, AppFrameViewConfig appFrameViewConfig, SheetTable sheetTable, @NotNull Data data) {
        super(printJobName, appFrameViewConfig);
        setSheetAndData(sheetTable, data);
    }


    public PrintableComponent getPrintableComponent() {
        return sheetTable;
    }


    /**
     * A new header is built on every call, so data replaced through setSheetAndData appears on the
     * next print.
     */
    public HeaderFooter getHeader() {
        HeaderFooter headerFooter = new HeaderFooter(true);
        headerFooter.setCenterComponent(new StringHeaderFooterPart(data));
        return headerFooter;
    }

    void setSheetAndData(SheetTable sheetTable, @NotNull Data data) {
        this.sheetTable = sheetTable;
        this.data = data;
    }


}
