/*
 * Routes objects picked in an additional selection into the block under the table's focused cell.
 * It resolves the focused row to its block and FormBlockRow through the form, then asks that
 * block's action controller to add rows for the objects.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormAdditionalSelectionHandler;

import java.util.Collection;

public class BlockFormMultipleSelectionHandler implements FormAdditionalSelectionHandler {

    private AbstractBlockForm form;
    private FormViewContext viewContext;

    public BlockFormMultipleSelectionHandler(AbstractBlockForm form, FormViewContext viewContext) {
        this.form = form;
        this.viewContext = viewContext;
    }

    @Override
    public final void handleAdditionalSelection(Object source, Collection selectedObjects) {
        // The source argument is ignored; the target comes only from the current focused cell.
        FormBlock block = getBlockForCell(viewContext.getSelection().getFocusedCell());
        FormBlockRow blockRow = getBlockRowForCell(viewContext.getSelection().getFocusedCell());
        // Nothing happens when no cell is focused, when the focused row is not a wrapped block
        // row, or when the block has no action controller.
        if (block != null && blockRow != null && block.getActionController() != null) {
            // Every selected object must be an IdentifiableView, or toArray throws
            // ArrayStoreException.
            block.getActionController().addRows(block, blockRow, (IdentifiableView[]) selectedObjects.toArray(new IdentifiableView[selectedObjects.size()]));
        }
    }

    private FormBlockRow getBlockRowForCell(LNTableCell cell) {
        return cell == null ? null : form.getBlockRow(cell.getRow());
    }

    private FormBlock getBlockForCell(LNTableCell cell) {
        return cell == null ? null : form.getBlockForRow(cell.getRow());
    }

}
