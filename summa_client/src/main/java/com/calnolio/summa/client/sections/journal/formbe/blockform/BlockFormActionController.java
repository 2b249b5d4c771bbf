/*
 * Base action controller for block forms. It keeps a map from each block to that block's own
 * FormBlockActionController, which the form maintains as blocks are instantiated and removed, and
 * it resolves a table row to the responsible controller. It also gives subclasses a helper that
 * adds percentage and absolute value-change actions for selected editable cells.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class BlockFormActionController implements FormViewContext.ActionController {

    /**
     * Keyed by block; a value is null when the block has no controller of its own.
     */
    private Map<FormBlock, FormBlockActionController> blockActionControllers = new HashMap<FormBlock, FormBlockActionController>();
    private AbstractBlockForm form;

    protected FormViewContext viewContext;

    public BlockFormActionController(FormViewContext viewContext, AbstractBlockForm form) {
        this.form = form;
        this.viewContext = viewContext;
    }

    public final void blockAdded(FormBlock block) {
        blockActionControllers.put(block, block.getActionController());
    }

    public final void blockRemoved(FormBlock block) {
        blockActionControllers.remove(block);
    }

    protected void fillWithChangeUserActions(LNTableContext tableContext, FormValueContext valueContext, UserActionList actions) {
        // An unusable table context contributes no actions at all, not even the separator.
        if (!tableContext.isUsable()) {
            return;
        }
        Set<Cell> cells = FormUserActions.getSelectedCells(tableContext.getSelection(), form, new FormUserActions.CellFilter() {

            @Override
            public boolean addCell(Cell cell) {
                // Only cells whose metadata supplies a ValueEditor qualify. Cells without
                // metadata, such as the empty and block-end rows from BlockFormRow, are dropped.
                return cell.getMetaData() != null && cell.getMetaData().getEditor(cell) instanceof ValueEditor;
            }

        });
        if (!cells.isEmpty()) {
            actions.addSeparator();
            UserAction percentChange = new FormUserActions.ShowPercentageValueChangeDialogUserAction(viewContext.getDetailPanelContext(), cells, valueContext);
            // Both actions are added whenever a cell qualifies, but they are enabled only in edit
            // mode; outside it they appear disabled.
            percentChange.setEnabled(viewContext.isEditMode());
            actions.add(percentChange);
            UserAction absoluteChange = new FormUserActions.ShowAbsoluteValueChangeDialogUserAction(viewContext.getDetailPanelContext(), cells, valueContext);
            absoluteChange.setEnabled(viewContext.isEditMode());
            actions.add(absoluteChange);
        }
    }

    protected FormBlockActionController getActionController(int rowIndex) {
        // Returns null for a negative row, for a block not in the map and for a block registered
        // without a controller.
        FormBlock block = form.getBlockForRow(rowIndex);
        if (block == null) {
            return null;
        }
        return blockActionControllers.get(block);
    }

}
