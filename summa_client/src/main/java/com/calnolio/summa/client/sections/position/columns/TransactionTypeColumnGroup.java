/*
 * Dim column group for a single transaction type node. Its per-column formatter colours the
 * foreground from the node's colour code: 2 gives red, 3 gives grey, and any other code leaves the
 * format unchanged. The same rule is applied to cell, column and column label formats. Delta
 * columns always keep the default colours.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

public class TransactionTypeColumnGroup extends DimColumnGroup {

    private final TransactionTypeTreeDataNode transactionType;

    public TransactionTypeColumnGroup(TransactionTypeTreeDataNode tn, FinancialViewConfigContext context) {
        // The tree node also serves as the group's dim object.
        super((DimObject) tn, context);
        this.transactionType = tn;
    }

    @Override
    protected Formatter createFormatter(Column column) {
        return new ColorFormatter(column);
    }

    private final class ColorFormatter extends Formatter.Default {

        private final Column column;

        public ColorFormatter(Column column) {
            this.column = column;
        }

        /**
         * Changes the passed format in place, not a copy.
         */
        @Override
        public void initCellFormat(LNCellFormat format, MultiDimNode node,
                FinancialViewConfigContext fvEA) {
            if (!(column instanceof DeltaColumn)) {
                if (transactionType.getColor() == 2) {
                    format.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                }
                else if (transactionType.getColor() == 3) {
                    format.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);
                }
            }
        }

        @Override
        public LNCellFormat getColumnFormat(FinancialViewConfigContext fvEA) {
            // Works on a clone, so the format returned by the superclass is not altered by the
            // colour change.
            LNCellFormat cloneFormat = super.getColumnFormat(fvEA).cloneFormat();
            if (!(column instanceof DeltaColumn)) {
                if (transactionType.getColor() == 2) {
                    cloneFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                }
                else if (transactionType.getColor() == 3) {
                    cloneFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);
                }
            }
            return cloneFormat;
        }

        @Override
        public LNCellFormat getColumnLabelFormat(FinancialViewConfigContext fvEA) {
            // Cloned for the same reason as in getColumnFormat.
            LNCellFormat format = super.getColumnLabelFormat(fvEA).cloneFormat();
            if (!(column instanceof DeltaColumn)) {
                if (transactionType.getColor() == 2) {
                    format.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                }
                else if (transactionType.getColor() == 3) {
                    format.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);
                }
            }
            return format;
        }

    }
}
