/*
 * Base FormBlock that stores the owning form and view context and provides do-nothing defaults for
 * the button bar, panel and refresh hooks. Its action controller is null by default, so
 * BlockFormMultipleSelectionHandler adds no rows to such blocks. toString shows the title followed
 * by the block data's type name in display form.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;

import ln.base_data.locale.DisplayDataFormatContextManager;

public abstract class AbstractFormBlock implements FormBlock {

    private AbstractBlockForm form;
    private FormViewContext viewContext;

    public AbstractFormBlock(AbstractBlockForm form, FormViewContext viewContext) {
        this.form = form;
        this.viewContext = viewContext;
    }

    @Override
    public final AbstractBlockForm getForm() {
        return form;
    }

    public FormViewContext getViewContext() {
        return viewContext;
    }

    @Override
    public FormBlockActionController getActionController() {
        // When the form registers the block, this null is stored as the block's entry in the
        // action controller map.
        return null;
    }

    @Override
    public void updateFormButtonBarHandler(FormButtonBarHandler formButtonBarHandler) {
        // empty default implementation
    }

    @Override
    public void initFormPanel(FormBlockPanel blockPanel) {
        // empty default implementation
    }

    @Override
    public void refreshValues() {
        // empty default implementation
    }

    @Override
    public String toString() {
        return getTitle() + " (" + DisplayDataFormatContextManager.toDisplayString(getData().getTypeName()) + ")";
    }

}
