/*
 * Feeds one tree table and one header text into the app frame's scalable print handling.
 * getPrintableComponent returns the table, and getHeader puts the header text in the center of a
 * new HeaderFooter on each call. setContent is package-private and replaces both values, so the
 * same handler can be pointed at other content.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public final class StatisticModelAssignmentPrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler {
    private LNTreeTable table;
    private Data data;

    StatisticModelAssignmentPrintHandler(String text, AppFrameViewConfig appFrameViewConfig, LNTreeTable table, @NotNull Data header) {
        super(text, appFrameViewConfig);
        // The constructor stores its content through setContent, the same path used for later
        // replacements.
        this.setContent(table, header);
    }

    public PrintableComponent getPrintableComponent() {
        return this.table;
    }

    public HeaderFooter getHeader() {
        HeaderFooter headerFooter = new HeaderFooter(true);
        headerFooter.setCenterComponent(new StringHeaderFooterPart(this.data));
        return headerFooter;
    }

    void setContent(LNTreeTable table, @NotNull Data header) {
        this.table = table;
        this.data = header;
    }
}
