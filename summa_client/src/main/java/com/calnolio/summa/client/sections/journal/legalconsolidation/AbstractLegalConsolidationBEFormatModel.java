/*
 * Maps each tree-table column, through the context's column type, to a width kept in the view
 * config's partner-account consolidation widths, and writes widths the table reports back into
 * that config. getColumnWidth reads a stored width and scales it, while both setColumnWidth
 * overloads store the new width before passing it to the superclass. The flatAccountColumns flag
 * picks which stored width serves the account column, and the debit/credit key width comes from
 * the locale manager. Label and cell formats add black borders.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.PartnerAccountConsolidationBEColumnWidths;
import com.calnolio.ui_scaling.dto.UIScaleContext;

public abstract class AbstractLegalConsolidationBEFormatModel<T extends LegalConsolidationBEContext> extends NodeFormatModel {
    private final T context;
    /**
     * A clone of the factory's centered label format, so the border set in the constructor applies
     * to this copy only; getColumnLabelFormat returns this one instance for every cell.
     */
    private final LNCellFormat columnLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();
    private final boolean flatAccountColumns;

    protected AbstractLegalConsolidationBEFormatModel(T context, boolean flatAccountColumns) {
        this.context = context;
        this.flatAccountColumns = flatAccountColumns;
        columnLabelFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
    }

    public double getColumnAdjustingWeight(int i) {
        return 0.0d;
    }

    /**
     * Looks up the width stored for the column's type and converts it with the scale context's
     * scaleValue before returning it.
     */
    public int getColumnWidth(int column, UIScaleContext uiScaleContext) {
        return uiScaleContext.scaleValue(getConfiguredColumnWidth(context.getColumnType(column)));
    }

    @Override
    public void setColumnWidth(int column, int width) {
        // Stores the width under the column's type first; a width equal to the stored one leaves
        // the config untouched.
        setConfiguredColumnWidth(context.getColumnType(column), width);
        super.setColumnWidth(column, width);
    }

    @Override
    public void setColumnWidth(ColumnWidthContainer[] containers) {
        // Each container's width is stored under its column's type before the superclass receives
        // the whole array at once.
        for (ColumnWidthContainer container : containers) {
            setConfiguredColumnWidth(context.getColumnType(container.getColumn()), container.getWidth());
        }
        super.setColumnWidth(containers);
    }

    @Override
    public LNCellFormat getColumnLabelFormat(int row, int column, boolean selected) {
        return columnLabelFormat;
    }

    @Override
    public LNCellFormat getColumnCellFormat(int column, boolean selected) {
        // Adjusts the superclass's format on each call: border 2 is cleared and border 3 set to
        // black for every column, and only debit/credit key columns also get horizontal alignment
        // 1.
        LNCellFormat cellFormat = super.getColumnCellFormat(column, selected);
        cellFormat.setBorderStyle(2, null);
        cellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
        if (context.getColumnType(column) == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY) {
            cellFormat.setHorizontalAlignment(1);
        }
        return cellFormat;
    }

    protected T getPanelContext() {
        return context;
    }

    private int getConfiguredColumnWidth(LegalConsolidationBEContext.ColumnType columnType) {
        PartnerAccountConsolidationBEColumnWidths columnWidths = getPanelContext()
                .getClarkAppFrameViewConfig().getPartnerAccountConsolidationBEColumnWidths();
        // The account column reads the explorer width when flatAccountColumns is true and the
        // detail width otherwise; a column type with no case here raises IllegalArgumentException.
        switch (columnType) {
            case ACCOUNT:
                if (flatAccountColumns) {
                    return columnWidths.getExplorerFirstColumnWidth();
                }
                return columnWidths.getDetailFirstColumnWidth();
            case TRANSACTIONTYPE:
                return columnWidths.getTransactionTypeColumnWidth();
            case DEBITCREDITKEY:
                return UILocaleManager.getInstance().calcActualDebitCreditWidth();
            case LEGALENTITYPARTNER:
                return columnWidths.getLegalEntityPartnerColumnWidth();
            case BOOKING:
                return columnWidths.getValueColumnWidth();
            default:
                throw new IllegalArgumentException("unknown columnType: " + columnType);
        }
    }

    private void setConfiguredColumnWidth(LegalConsolidationBEContext.ColumnType columnType, int width) {
        ClarkAppFrameViewConfig viewConfig = context.getClarkAppFrameViewConfig();
        PartnerAccountConsolidationBEColumnWidths columnWidths = viewConfig
                .getPartnerAccountConsolidationBEColumnWidths();
        // Stays null unless the requested width differs from the stored one, so an unchanged width
        // never replaces the config's widths object.
        PartnerAccountConsolidationBEColumnWidths newColumnWidths = null;
        switch (columnType) {
            case ACCOUNT:
                if (flatAccountColumns) {
                    if (columnWidths.getExplorerFirstColumnWidth() != width) {
                        // The setter returns the widths object that is stored at the end: with a
                        // stored width of 120, a requested 150 yields a new object holding 150,
                        // while a requested 120 leaves newColumnWidths null.
                        newColumnWidths = columnWidths.setExplorerFirstColumnWidth(width);
                        break;
                    }
                } else if (columnWidths.getDetailFirstColumnWidth() != width) {
                    newColumnWidths = columnWidths.setDetailFirstColumnWidth(width);
                    break;
                }
                break;
            case TRANSACTIONTYPE:
                if (columnWidths.getTransactionTypeColumnWidth() != width) {
                    newColumnWidths = columnWidths.setTransactionTypeColumnWidth(width);
                    break;
                }
                break;
            case LEGALENTITYPARTNER:
                if (columnWidths.getLegalEntityPartnerColumnWidth() != width) {
                    newColumnWidths = columnWidths.setLegalEntityPartnerColumnWidth(width);
                    break;
                }
                break;
            case DEBITCREDITKEY:
                // This width comes from the locale manager and is not kept in the view config.
                break;
            case BOOKING:
                if (columnWidths.getValueColumnWidth() != width) {
                    newColumnWidths = columnWidths.setValueColumnWidth(width);
                    break;
                }
                break;
            default:
                throw new IllegalArgumentException("snh: unknown columnType: " + columnType);
        }
        // Only a changed width reaches the view config, and getConfiguredColumnWidth reads that
        // value on the next lookup.
        if (newColumnWidths != null) {
            viewConfig.setPartnerAccountConsolidationBEColumnWidths(newColumnWidths);
        }
    }
}
