/*
 * Base class for the report fillers: fillReportPanelModel decides what to store in the model from
 * the runtime type of the state node. Time-level nodes receive the subclass's time-level headline
 * and its optional action; financial-area nodes receive only their headline; value-listener nodes
 * are handed entirely to the subclass. Subclasses supply texts and actions and may consult the
 * license through isFIConsolidation2Enabled.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.shared.container.state.FinancialAreaStateTreeDataNode;
import com.calnolio.summa.shared.container.state.TimeLevelStateTreeDataNode;
import com.calnolio.summa.shared.container.state.ValueListenerStateTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

abstract class StateReportBuilder implements ReportPanelFiller {
    @NotNull
    protected abstract Data getTimeLevelHeadline();

    @NotNull
    protected abstract Data getFinancialAreaHeadline();

    protected abstract UserAction getAdditionalTimeLevelHyperlinkAction(UIContext uicontext, long oJID);

    protected abstract void fillValueListenerStateReport(StateReportPanelModel model, UIContext context, IdentifiableStateTreeDataNode statenode);

    /**
     * Final so every subclass keeps the same dispatch; a node of any other type throws
     * ClassCastException, so a filler must only be given these three node kinds.
     */
    public final void fillReportPanelModel(StateReportPanelModel model, UIContext uicontext, IdentifiableStateTreeDataNode statenode) {
        if (statenode instanceof TimeLevelStateTreeDataNode) {
            fillTimeLevelState(model, uicontext, statenode);
        } else if (statenode instanceof FinancialAreaStateTreeDataNode) {
            fillFinancialAreaState(model, uicontext, statenode);
        } else if (statenode instanceof ValueListenerStateTreeDataNode) {
            fillValueListenerStateReport(model, uicontext, statenode);
        } else {
            throw new ClassCastException();
        }
    }
    
    protected boolean isFIConsolidation2Enabled(){
        // Asks the license on each call rather than caching the answer.
        return getAccessBridge().getLicense().isFIConsolidation_2_Enabled();
    }
    
    private void fillFinancialAreaState(StateReportPanelModel model, UIContext uicontext, IdentifiableStateTreeDataNode statenode)
    {
        model.putValue(StateReportPanelModel.HEADLINE_KEY, getFinancialAreaHeadline());
    }

    private void fillTimeLevelState(StateReportPanelModel model, UIContext uicontext, IdentifiableStateTreeDataNode statenode)
    {
        model.putValue(StateReportPanelModel.HEADLINE_KEY, getTimeLevelHeadline());
        // The action may be null, which leaves the panel's link hidden.
        model.putValue(StateReportPanelModel.HYPERLINK_KEY, getAdditionalTimeLevelHyperlinkAction(uicontext, statenode.getObjectID()));
    }
    
    private static SarahAccessBridge getAccessBridge() {
        // The bridge singleton is fetched inside a privileged block, so under a security manager
        // the lookup runs with this code's own permissions.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
