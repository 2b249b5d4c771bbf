/*
 * Supplies per-cell formats for the permissions tree tables. For each row it resolves a
 * node-specific handler and lays the row out for editing assignments when that handler is
 * assignable, or for showing effective permissions when it is not. Both layouts follow the same
 * column rules. Column 0 and rows that hold no permission get a plain traversable left format.
 * Columns 1 and 2 get a checkbox cell built from a clone of one of two base formats, and any
 * higher column gets a column-label format.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Cell format model for the permissions tab tree tables.
 */
public class PermissionsTreeTableFormatModel extends NodeFormatModel {

    /**
     * Handler that owns the table; asHandler maps each row node to the handler that answers every
     * per-node question below.
     */
    private final AbstractPermissionsTreeTableHandler tableHandler;

    /**
     * Base formats set up in the constructor and only read through cloneFormat; the primary one
     * backs single-checkbox cells, the secondary one backs multi-checkbox cells for non-assignable
     * nodes in the editing layout.
     */
    private LNCellFormat primaryFormat = new LNCellFormat();
    private LNCellFormat secondaryFormat = new LNCellFormat();

    PermissionsTreeTableFormatModel(AbstractPermissionsTreeTableHandler tableHandler) {
        super(true, true, true, 100, 0.0);
        this.tableHandler = tableHandler;

        // Both base formats get horizontal alignment 1, the same value getColumnLabelFormat
        // applies to column headers.
        primaryFormat.setTraversable(true);
        primaryFormat.setHorizontalAlignment(1);
        secondaryFormat.setTraversable(true);
        secondaryFormat.setHorizontalAlignment(1);
    }

    @Nullable
    @Override
    public LNCellFormat getCellFormat(Object rowObject, int colIndex, boolean selected) {
        // Rows are expected to be TreeDataNode instances; any other row object fails here with a
        // ClassCastException.
        TreeDataNode node = (TreeDataNode) rowObject;
        AbstractPermissionsTreeTableHandler permissionsHandler = tableHandler.asHandler(node);
        if (permissionsHandler.isAssignable()) {
            return buildEditableFormat(node, colIndex, permissionsHandler);
        } else {
            return buildPermissionFormat(node, colIndex, permissionsHandler);
        }
    }

    @Override
    public LNCellFormat getColumnLabelFormat(int row, int col, boolean selected) {
        LNCellFormat format = getColumnCellFormat(col, selected);
        format.setHorizontalAlignment(1);
        return format;
    }

    /**
     * Example: a holder node in column 1 whose node is assignable but not editable gets a primary
     * clone with disabled style, no editor and the checkbox renderer, so the state is visible but
     * cannot be toggled.
     */
    @Nullable
    private LNCellFormat buildEditableFormat(TreeDataNode node, int colIndex, AbstractPermissionsTreeTableHandler permissionsHandler) {
        if (!permissionsHandler.isPermissionHolder(node)) {
            return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
        } else if (colIndex == 0) {
            return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
        } else if (colIndex < 3) {
            // Category nodes show no checkbox even in the permission columns.
            if (node instanceof PermissionCategoryBuilder.CategoryNode) {
                return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
            }
            // With an inheritable handler, column 2 gets no format at all (null).
            if (colIndex == 2 && permissionsHandler.isInheritable()) {
                return null;
            }
            final boolean editable = permissionsHandler.isPermissionEditable(node, colIndex);
            if (permissionsHandler.isAssignableNode(node)) {
                LNCellFormat format = primaryFormat.cloneFormat();
                format.setDisabledStyle(!editable);
                // The editor is set only when the cell is editable, while the renderer is always
                // set, so read-only cells still draw their checkbox state.
                format.setCellEditor(editable ? permissionsHandler.getCheckBox() : null);
                format.setCellRenderer(permissionsHandler.getCheckBox().getCellRenderer());
                return format;
            } else {
                LNCellFormat format = secondaryFormat.cloneFormat();
                format.setDisabledStyle(!editable);
                format.setCellEditor(editable ? permissionsHandler.getMultiCheckBox() : null);
                format.setCellRenderer(permissionsHandler.getMultiCheckBox().getCellRenderer());
                return format;
            }
        } else {
            return LNCellFormatFactory.FORMAT_COLUMN_LABEL_LEFT;
        }
    }

    /**
     * Same column rules as buildEditableFormat without the category-node case, but a checkbox
     * appears only when the handler reports an effective permission for the cell.
     */
    @Nullable
    private LNCellFormat buildPermissionFormat(TreeDataNode node, int colIndex, AbstractPermissionsTreeTableHandler permissionsHandler) {
        if (!permissionsHandler.isPermissionHolder(node)) {
            return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
        } else if (colIndex == 0) {
            return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
        } else if (colIndex < 3) {
            if (colIndex == 2 && permissionsHandler.isInheritable()) {
                return null;
            }
            final Permission permission = permissionsHandler.getEffectivePermission(node, colIndex);
            // A missing or NIL permission yields null rather than an empty checkbox.
            if (permission == null || permission.isNIL()) {
                return null;
            } else {
                // Editing needs both the permission store and the handler to allow it; either one
                // refusing disables the cell.
                final boolean editable = permissionsHandler.getPermissionStore().isEditable(permission) && permissionsHandler.isPermissionEditable(node, colIndex);
                LNCellFormat format = primaryFormat.cloneFormat();
                format.setDisabledStyle(!editable);
                format.setCellRenderer(permissionsHandler.getCheckBox().getCellRenderer());
                format.setCellEditor(editable ? permissionsHandler.getCheckBox() : null);
                return format;
            }
        } else {
            return LNCellFormatFactory.FORMAT_COLUMN_LABEL_LEFT;
        }
    }

}
