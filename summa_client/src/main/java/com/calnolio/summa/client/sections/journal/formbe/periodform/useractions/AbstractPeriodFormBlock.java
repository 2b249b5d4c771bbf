package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;

/**
 * Abstract implementation of PeriodFormBlock.
 */
public abstract class AbstractPeriodFormBlock extends AbstractFormBlock implements PeriodFormBlock {

    /** The identifier for toolbar blocks that modifies a rows. */
    protected static final String TOOLBAR_ROW_MODIFIER_BLOCK = "rowModifierBlock";

    /** The identifier for a toolbar block that contains the refresh button. */
    protected static final String TOOLBAR_REFRESH_BUTTON_BLOCK = "refreshButtonBlock";

    /**
     * Creates a new AbstractPeriodFormBlock with the specified owner and context.
     * 
     * @param owner the owner
     * @param viewContext the view context
     */
    public AbstractPeriodFormBlock(PeriodForm owner, PeriodFormViewContext viewContext) {
        super(owner, viewContext);
    }

    public final PeriodFormViewContext getPeriodFormContext() {
        // The cast relies on the view context being the PeriodFormViewContext passed to the
        // constructor.
        return (PeriodFormViewContext) getViewContext();
    }
}
