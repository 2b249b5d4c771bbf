/*
 * Base for profit center form blocks: it passes the form and view context to the generic form
 * block and gives typed access to the context.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform;

import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;

public abstract class AbstractProfitCenterFormBlock extends AbstractFormBlock implements ProfitCenterFormBlock {

    /**
     * Name of the toolbar group that blocks place their toolbar items in.
     */
    public static final String TOOLBAR_GROUP = "blockToolBarGroup";

    public AbstractProfitCenterFormBlock(ProfitCenterForm form, ProfitCenterFormViewContext viewContext) {
        super(form, viewContext);
    }

    /** The profit center form's view context. */
    public final ProfitCenterFormViewContext getProfitCenterFormContext() {
        // The cast holds as long as getViewContext returns the context that the constructor passed
        // to the superclass.
        return (ProfitCenterFormViewContext) getViewContext();
    }

}
