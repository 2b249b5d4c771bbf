/*
 * Supplies icons and cell formats for the permission tree. Categories get a green folder symbol
 * and object leaves get a blue square symbol. Leaf cells in the read and write columns get a
 * centered checkbox renderer, and everything else is handled by NodeFormatModel. Column widths
 * come from a new PermissionColumnWidthModel.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

class PermissionTreeFormatModel extends NodeFormatModel {

    private final LNCellFormat centerFormat;

    PermissionTreeFormatModel() {
        super(new PermissionColumnWidthModel());
        // The renderer is set on a clone of the factory format, so the shared factory constant is
        // left unchanged.
        this.centerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        // This checkbox serves only as the source of a cell renderer for the read and write
        // columns. It is never added to a layout.
        LNCheckBox checkBox = new LNCheckBox();
        centerFormat.setCellRenderer(checkBox.getCellRenderer());
    }

    @NotNull
    @Override
    public Symbol getSymbol(Object objectValue) {
        if (objectValue instanceof CategoryPermissionNode) {
            return Symbol.FOLDER_GREEN_16;
        }
        else if (objectValue instanceof ObjectPermissionNode) {
            return Symbol.SQUARE_BLUE_16;
        }
        else
            return super.getSymbol(objectValue);
    }

    @Override
    public LNCellFormat getCellFormat(Object objectValue, int columnIndex, boolean tableColumn) {
        // Only object leaves in columns 1 and 2 get the checkbox format. Each call returns a new
        // clone, so a caller that changes the returned format does not affect other cells.
        if (objectValue instanceof ObjectPermissionNode && (columnIndex == 1 || columnIndex == 2))
            return centerFormat.cloneFormat();
        else
            return super.getCellFormat(objectValue, columnIndex, tableColumn);
    }
}
