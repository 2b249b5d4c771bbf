package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract form button that works on a FormBlock object of a AbstractBlockForm object and passes it to the 
 * concrete button instance (usable some kind of callback methods). The Block for operation is derived from the 
 * currently focused cell in the table selection model.
 * 
 */
public abstract class AbstractFormBlockButton extends AbstractFormButton {

    /** The associated block form. */
    private AbstractBlockForm blockForm;


    /**
     * Constructs a new form block button with the specified data.
     * @param iData the button data
     * @param iconSymbol the icon symbol
     * @param context the context
     * @param form the associated block form
     */
    public AbstractFormBlockButton(@NotNull Data iData, @NotNull Symbol iconSymbol, FormViewContext context,
            AbstractBlockForm form) {

        super(iData, iconSymbol, context);
        this.blockForm = form;
        // Runs only after blockForm is assigned, so the first usability state reflects the given
        // form. A null form leaves the button disabled.
        checkUsable();
    }

    @Override
    protected boolean isUsable(LNTableSelection selection, boolean selectionAllowed, boolean editable) {

        // The find methods below dereference blockForm, so a missing form must stop here before
        // they are called.
        if (blockForm == null) {
            return false;
        }

        // Block, row and column are each null when no cell is focused. Subclasses receive these
        // nulls in both isUsable and actionPerformed.
        FormBlock block = findBlock(selection.getFocusedCell());
        Column column = findColumn(selection.getFocusedCell());

        return isUsable(block, findBlockRow(selection.getFocusedCell()), column, selectionAllowed, editable);
    }

    @Override
    protected final void actionPerformed(LNTableSelection selection) {

        FormBlock block = findBlock(selection.getFocusedCell());
        Column column = findColumn(selection.getFocusedCell());

        actionPerformed(block, findBlockRow(selection.getFocusedCell()), column);
    }

    /**
     * Returns whether this button is usable.
     * @param focusedBlock the focused block form block
     * @param blockRow the focused block row
     * @param column the focused table column
     * @param selectionAllowed <code>true</code> if the selection is allowed
     * @param editable <code>true</code> if the form is editable
     * @return <code>true</code> if usable
     */
    protected abstract boolean isUsable(FormBlock focusedBlock, FormBlockRow blockRow, Column column,
            boolean selectionAllowed, boolean editable);

    /**
     * Called when the button was clicked.
     * @param focusedBlock the focused block form block
     * @param blockRow the focused block row
     * @param column the focused table column
     */
    protected abstract void actionPerformed(FormBlock focusedBlock, FormBlockRow blockRow, Column column);


    /**
     * Returns the column of the specified cell
     * @param cell the cell for column information retrieval
     * @return the column
     */
    private Column findColumn(LNTableCell cell) {

        // A column index at or past the form's column count gives null rather than a lookup. For
        // example, focused column 5 in a form with 5 columns yields null.
        if (cell != null && cell.getColumn() < blockForm.getColumnCount()) {
            return blockForm.getColumn(cell.getColumn());
        } else {
            return null;
        }
    }

    /**
     * Returns the block row of the specified cell.
     * @param cell the cell for blockrow retrieval
     * @return the block row
     */
    private FormBlockRow findBlockRow(LNTableCell cell) {

        // With no focused cell there is no row, so this returns null instead of looking one up.
        if (cell == null) {
            return null;
        }

        return blockForm.getBlockRow(cell.getRow());
    }

    /**
     * Returns the block for the specified cell.
     * @param cell the cell for block retrieval
     * @return the block
     */
    private FormBlock findBlock(LNTableCell cell) {

        // With no focused cell there is no block, so this returns null.
        if (cell == null) {
            return null;
        }

        return blockForm.getBlockForRow(cell.getRow());
    }

    /**
     * A button that adds rows to the focused block of the form.
     */
    public static abstract class AddRowButton extends AbstractFormBlockButton {

        /**
         * Constructs a add row button with the specified default data
         * 
         * @param context the context
         * @param form the associated block form
         */
        public AddRowButton(FormViewContext context, AbstractBlockForm form) {
            super(Name.NIL, Symbol.ROW_ADD_16, context, form);
            setToolTipText(UIText.DE("Zeile hinzufügen"));
        }

        @Override
        protected void actionPerformed(FormBlock focusedBlock, FormBlockRow blockRow, Column focusedColumn) {

            // focusedBlock is dereferenced here, so a subclass's isUsable must keep the button
            // disabled while no block is focused. The block's own controller performs the insert.
            focusedBlock.getActionController().addRows(focusedBlock, blockRow, null);
        }
    }

    /**
     * A button that removes the focused row from the focused block of the form.
     */
    public static abstract class RemoveRowButton extends AbstractFormBlockButton {

        /**
         * Constructs a remove row button with the specified default data
         * 
         * @param context the context
         * @param form the associated block form
         */
        public RemoveRowButton(FormViewContext context, AbstractBlockForm form) {
            super(Name.NIL, Symbol.ROW_DELETE_16, context, form);
            setToolTipText(UIText.DE("Zeile entfernen"));
        }

        @Override
        protected void actionPerformed(FormBlock focusedBlock, FormBlockRow blockRow, Column focusedColumn) {

            // As with adding, focusedBlock must not be null here, so subclasses must disable the
            // button when no block is focused.
            focusedBlock.getActionController().removeRow(focusedBlock, blockRow);
        }
    }
}
