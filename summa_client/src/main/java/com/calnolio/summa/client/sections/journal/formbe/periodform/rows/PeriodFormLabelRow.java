package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_util.Util;

/**
 * Cell metadata for the label (text) column of a period form row.
 */
class PeriodFormLabelRow extends BasePeriodFormCellMetaData {

    /**
     * Create a new label cell metadata for the given row.
     * 
     * @param aParentRow - the row this metadata is for
     * @param aViewContext - the view context of the form
     * @param block - the block this metadata is for
     */
    public PeriodFormLabelRow(PeriodFormBlockRow aParentRow,
            PeriodFormViewContext aViewContext, PeriodFormBlock block) {
        // The row and view context are stored by the superclass; getEditor and the value methods
        // below read them.
        super(aParentRow, aViewContext, block);
    }

    @Override
    public LNTableCellType getCellType(Cell cell) {
        return LNTableCellType.STRING_CELL_TYPE;
    }

    @Override
    public CellFormat getFormat(Cell cell, FormValueContext formValueContext) {
        return CellFormat.DEFAULT;
    }

    @Override
    public Editor getEditor(Cell cell) {
        // The label is only editable in design mode.
        if (!viewContext.isDesignMode())
            return null;

        // The editor comes from the row, so a row that returns null for "label" (the sum row)
        // stays read-only even in design mode.
        return blockRow.getParameterEditor("label");
    }

    @Override
    public Object getValue(Cell cell, FormValueContext formValueContext) {
        return blockRow.getParameter("label",
                formValueContext);
    }

    @Override
    public boolean setValue(Cell cell, FormValueContext formValueContext, Object newValue) {

        // Strings are only accepted if the cell uses the string editor.
        if (newValue instanceof String
                && !Util.equals(getEditor(cell), Editor.STRING_EDITOR)) {
            // Outside design mode getEditor returns null, which does not match the string editor,
            // so typed text is rejected there.
            return false;
        }

        boolean success = blockRow.setParameter("label",
                newValue, formValueContext);

        if (success) {
            // The form is notified only after a successful write; a rejected value leaves it
            // untouched.
            block.getForm().blockDataChanged();
        }
        return success;
    }
}
