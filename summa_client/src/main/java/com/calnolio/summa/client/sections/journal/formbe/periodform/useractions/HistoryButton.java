/*
 * Provides a back or forward button that moves through the History held by a PeriodFormViewContext
 * and applies the resulting entry as the context's view state. The direction is fixed at
 * construction and also picks the arrow icon. A listener on the context's "history" property
 * re-runs checkUsable, so the button's usable state follows changes to the history.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;

public class HistoryButton extends AbstractFormButton {

    private boolean forward;
    private History history;
    private PropertyChangeListener historyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            checkUsable();
        }
    };

    private static Symbol arrowSymbol(boolean forward) {
        return forward ? Symbol.ARROW_RIGHT_16 : Symbol.ARROW_LEFT_16;
    }

    public HistoryButton(PeriodFormViewContext context, boolean forward) {
        super(Name.NIL, arrowSymbol(forward), context);
        this.forward = forward;
        // The history object is read once here and the field is never reassigned; if the context
        // holds none, isUsable reports false from then on.
        this.history = context.getHistory();
        context.getPropertyChangeFacade().addPropertyChangeListener("history", historyListener);
    }

    @Override
    protected boolean isUsable(LNTableSelection selection, boolean selectionAllowed, boolean editable) {
        if (this.history == null) {
            return false;
        }
        if (this.forward) {
            return this.history.isForwardPossible();
        } else {
            return this.history.isBackwardPossible();
        }
    }

    /**
     * Whether or not a step happens, the view state is set afterwards to the history's current
     * entry, so a view that has drifted from its history entry is reset to that entry instead of
     * being stepped.
     */
    @Override
    protected void actionPerformed(LNTableSelection selection) {
        // step the history only if the context still shows its current entry
        if (Util.equals(this.history.getCurrent(), ((PeriodFormViewContext) getContext()).getPeriodFormViewState())) {
            if (this.forward) {
                this.history.forward();
            } else {
                this.history.backward();
            }
        }
        ((PeriodFormViewContext) getContext()).setViewState(
                (PeriodFormViewState) this.history.getCurrent(), false);
    }
}
