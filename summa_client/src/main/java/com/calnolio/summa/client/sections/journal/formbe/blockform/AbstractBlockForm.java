/*
 * A form built from an ordered list of blocks, each backed by a FormBlockData entry in the shared
 * AbstractBlockFormData. addBlock, removeBlock and reorderBlocks keep the blocks list and the data
 * in the same order. Blocks are created by reflection from the class name stored in their data and
 * registered with the view context's action controller, which must be a BlockFormActionController.
 * The view context is created lazily by getFormContext and must exist before blocks are
 * instantiated or removed or the structure changes. Selection and structure changes recompute the
 * selected block, which drives the button bar.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.AbstractForm;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormAdditionalSelectionHandler;
import com.calnolio.summa.client.sections.journal.formbe.gui.FormBEFormPanel;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.shared.container.businessevent.formbe.AbstractBlockFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_reflection.ReflectionUtil;

public abstract class AbstractBlockForm extends AbstractForm {

    private AbstractBlockFormData blockFormData;

    private FormViewContext formViewContext;

    private final List<FormBlock> blocks = new ArrayList<FormBlock>();
    /**
     * The block owning the focused row, or the first block when no valid row is focused. It is
     * null only when there are no blocks.
     */
    private FormBlock selectedBlock;

    private BlockFormMultipleSelectionHandler selectionHandler;

    private FormViewContext.SelectionListener selectionListener = new FormViewContext.SelectionListener() {

        @Override
        public void selectionChanged(LNTableSelection selection) {
            initSelectedBlock();
        }

    };

    public AbstractBlockForm(AbstractBlockFormData blockFormData) {
        this.blockFormData = blockFormData;
    }

    @Override
    public final FormViewContext getFormContext() {
        // The first call creates the context through the subclass, subscribes the selection
        // listener and builds the multiple selection handler. Later calls return the same context,
        // so getAdditionalTreeSelectionHandler yields null until this has run.
        if (formViewContext == null) {
            formViewContext = doCreateFormViewContext();
            formViewContext.addSelectionListener(selectionListener);
            selectionHandler = new BlockFormMultipleSelectionHandler(this, formViewContext);
        }
        return formViewContext;
    }

    @Override
    public void initFormPanel(FormBEFormPanel formPanel) {
        List<FormBlock> blockList = getBlockList();
        for (int i = 0; i < blockList.size(); i++) {
            FormBlock block = blockList.get(i);
            block.initFormPanel(new FormBlockPanel(formPanel, block, i));
        }
    }

    public final FormBlock getSelectedBlock() {
        return selectedBlock;
    }

    @Override
    public final FormAdditionalSelectionHandler getAdditionalTreeSelectionHandler() {
        return selectionHandler;
    }

    public final List<FormBlock> getBlockList() {
        return CollectionUtil.unmodifiableList(blocks);
    }

    public void reorderBlocks(List<FormBlock> newOrder) {

        // remove all blocks
        for (int i = blockFormData.getBlockCount() - 1; i >= 0; i--) {
            blockFormData.removeBlock(blockFormData.getBlock(i));
        }

        blocks.clear();

        // Neither blockAdded nor blockRemoved is called here, so each block keeps the action
        // controller entry it got when it was instantiated.
        for (FormBlock formBlock : newOrder) {
            blocks.add(formBlock);
            blockFormData.addBlock(formBlock.getData());
        }

        blockStructureChanged();

        fireFormPanelChanged();

    }

    public void addBlock(FormBlockData blockData) {
        blockFormData.addBlock(blockData);
        instantiateBlock(blockData);
        blockStructureChanged();
        fireFormPanelChanged();
    }

    public void removeBlock(FormBlock block) {
        // The block is dropped from the data, then from the list, then from the action
        // controller's map. The structure change that follows reselects a block if the removed one
        // was selected.
        blockFormData.removeBlock(block.getData());
        blocks.remove(block);
        ((BlockFormActionController) formViewContext.getActionController()).blockRemoved(block);
        blockStructureChanged();
        fireFormPanelChanged();
    }

    public FormBlock getBlockForRow(int row) {
        // A negative row means no block. Any other index must name a row that getRow returns as a
        // BlockFormRow, or the cast fails.
        if (row < 0) {
            return null;
        }
        return ((BlockFormRow) getRow(row)).getBlock();
    }

    public FormBlockRow getBlockRow(int row) {
        if (row < 0) {
            return null;
        }
        BlockFormRow formRow = ((BlockFormRow) getRow(row));
        // Only wrapped rows carry a FormBlockRow. The empty and end rows built by BlockFormRow are
        // not wrappers and give null.
        if (formRow instanceof FormBlockRowWrapper) {
            return ((FormBlockRowWrapper) formRow).getBlockRow();
        }
        return null;
    }

    public void blockStructureChanged() {
        fireFormStructureChanged();
    }

    public void blockDataChanged() {
        fireFormDataChanged();
    }

    @Override
    protected void fireFormStructureChanged() {
        // Listeners run first. Then the selected block is recomputed against the current rows, and
        // the current selection is pushed back through the context so that selection-dependent
        // state follows the changed structure.
        super.fireFormStructureChanged();
        initSelectedBlock();
        formViewContext.selectionChanged(formViewContext.getSelection());
    }

    protected abstract FormViewContext doCreateFormViewContext();

    protected final void refreshValues() {
        for (FormBlock block : blocks) {
            block.refreshValues();
        }
    }

    protected void initSelectedBlock() {

        FormBlock newSelectedBlock;

        // The bounds check covers a focus left on a row that no longer exists; for example, a
        // focus on row 7 in a form of 5 rows falls back to the first block.
        if (formViewContext.getSelection().getFocusedCell() != null
                && formViewContext.getSelection().getFocusedCell().getRow() >= 0
                && formViewContext.getSelection().getFocusedCell().getRow() < getRowCount()) {
            newSelectedBlock = ((BlockFormRow) getRow(formViewContext.getSelection().getFocusedCell().getRow())).getBlock();
        } else if (!blocks.isEmpty()) {
            newSelectedBlock = blocks.get(0);
        } else {
            newSelectedBlock = null;
        }

        // Compares by identity, so the button bar is refreshed only when a different block becomes
        // selected.
        if (selectedBlock == newSelectedBlock) {
            return;
        }

        selectedBlock = newSelectedBlock;

        fireFormButtonBarChanged();
    }

    /**
     * Requires getFormContext to have run, since each block is built with the view context and
     * registered with its action controller.
     */
    protected void initBlocks() {
        for (int i = 0; i < blockFormData.getBlockCount(); i++) {
            instantiateBlock(blockFormData.getBlock(i));
        }
    }

    private void instantiateBlock(FormBlockData blockData) {
        // The class named in the block data is constructed with this form, the view context and
        // the data, so a block class needs a constructor that accepts those three arguments in
        // that order.
        FormBlock block = (FormBlock) ReflectionUtil.newInstanceForClassName(blockData.getFormBlockClassName(),
                new Object[]{this, formViewContext, blockData});
        blocks.add(block);
        ((BlockFormActionController) formViewContext.getActionController()).blockAdded(block);
    }

    protected class RemoveBlockButton extends AbstractFormButton {

        public RemoveBlockButton() {
            super(Name.NIL, Symbol.BLOCK_DELETE_16, formViewContext);
            setToolTipText(UIText.DE("Block entfernen"));
        }

        @Override
        protected boolean isUsable(LNTableSelection selection, boolean editable, boolean formIsSelected) {
            // Usable only in edit mode, with the form selected and a block selected, and never
            // when just one block remains, so this button cannot remove the last block.
            return AbstractBlockForm.this != null && editable && formIsSelected && selectedBlock != null && blocks.size() > 1;
        }

        @Override
        protected void actionPerformed(LNTableSelection selection) {
            removeBlock(selectedBlock);
        }
    }

}
