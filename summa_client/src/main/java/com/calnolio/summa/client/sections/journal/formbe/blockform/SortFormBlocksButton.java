package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

/**
 * This sort button opens a dialog for sorting the blocks of a {@link AbstractBlockForm} defined by
 * the given instance.
 */
public class SortFormBlocksButton extends AbstractFormButton {
    private AbstractBlockForm blockForm;

    /**
     * Creates a new button.
     *
     * @param context the view context
     * @param blockForm the reference to the block form
     */
    public SortFormBlocksButton(FormViewContext context, AbstractBlockForm blockForm) {
        // The label is Name.NIL, so the tooltip set below carries the only description of the
        // button.
        super((Data) Name.NIL, Symbol.SORT_16, context);
        // The tooltip text is given in German only, through UIText.DE.
        setToolTipText((Data) UIText.DE("Reihenfolge der Blöcke festlegen"));

        this.blockForm = blockForm;
    }

    /**
     * This method checks if button should be usable.
     *
     * @param selection the selection of the cells from the current table
     * @param selectionAreaCellsSortable first selection constraint
     * @param selectionAgainstSelectionOrientation second selection constraint
     *
     * @return true if button should be enabled
     */
    @Override
    protected boolean isUsable(LNTableSelection selection, boolean selectionAreaCellsSortable, boolean selectionAgainstSelectionOrientation) {
        // enable button if we have a block form with at least two blocks in order to sort
        return selectionAreaCellsSortable &&
                selectionAgainstSelectionOrientation &&
                blockForm.getBlockList().size() > 1;
    }

    /**
     * Opens the sort dialog and updates the ordering of blocks of the block form accordingly.
     *
     * @param selections the selections of the selected cells
     */
    @Override
    protected void actionPerformed(LNTableSelection selections) {
        // show sorting dialog and wait for result
        ResultMap result = new SortingDialogCreator.Builder()
                .setUiContext(getContext().getDetailPanelContext())
                .setAlwaysAlphabeticallySortingAvailable(false)
                .setElements(blockForm.getBlockList())
                .show();

        // perform sorting if not canceled
        if (!result.wasDialogCanceled()) {
            // The dialog returns its new ordering under the key "sortedChildren". The raw List
            // cast is unchecked; its elements are those handed in through setElements. On cancel
            // the block order stays unchanged.
            blockForm.reorderBlocks((List) result.get("sortedChildren"));
        }
    }
}
