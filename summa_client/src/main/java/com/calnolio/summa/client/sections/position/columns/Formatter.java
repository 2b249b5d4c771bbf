package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;

public interface Formatter {

    LNCellFormat getColumnLabelFormat(FinancialViewConfigContext viewConfigContext);

    void initCellFormat(LNCellFormat cellFormat, MultiDimNode dimNode, FinancialViewConfigContext viewConfigContext);

    LNCellFormat getColumnFormat(FinancialViewConfigContext viewConfigContext);

    int getColumnWidth(FinancialViewConfigContext viewConfigContext);

    void setColumnWidth(FinancialViewConfigContext viewConfigContext, int scaledWidth);

    /**
     * Columns can return this to get the same behaviour as having no formatter at all.
     */
    class Default implements Formatter {
        @Override
        public LNCellFormat getColumnLabelFormat(FinancialViewConfigContext viewConfigContext) {
            return MultiDimFormatModel.VALUE_COLUMN_LABEL;
        }

        @Override
        public void initCellFormat(LNCellFormat cellFormat, MultiDimNode dimNode,
                FinancialViewConfigContext viewConfigContext) {
            // by default, don't do anything
        }

        @Override
        public LNCellFormat getColumnFormat(FinancialViewConfigContext viewConfigContext) {
            return MultiDimFormatModel.DEFAULT;
        }

        @Override
        public int getColumnWidth(FinancialViewConfigContext viewConfigContext) {
            // Returns the stored width without UI scaling; the caller scales it.
            return viewConfigContext.getFinancialSectionColumnWidths().getFinancialValueColumnWidth();
        }

        @Override
        public void setColumnWidth(FinancialViewConfigContext viewConfigContext, int scaledWidth) {
            viewConfigContext.setValueColumnWidth(scaledWidth);
        }
    }
}
