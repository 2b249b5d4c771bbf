/*
 * Builds the report for a failed revalidation. It reads the error container stored under the
 * node's "defaultUserObject" key and puts three values: a headline with the node's name and the
 * failure's local date and time, the container's media document, and a hyperlink action that
 * reruns the revalidation for the node's object ID.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.shared.container.state.ErrorReasonContainer;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.time.point.DateTime;

/**
 * Assembles a report for a state tree data node that represents an erroneous
 * time level revalidation.
 */
class FailedRevalidationReportFiller implements ReportPanelFiller {

    /**
     * Single shared instance. The filler holds no state, and the private constructor keeps this
     * the only object.
     */
    static final ReportPanelFiller INSTANCE = new FailedRevalidationReportFiller();

    private FailedRevalidationReportFiller(){}

    @Override
    public void fillReportPanelModel(StateReportPanelModel panelModel, UIContext uiContext, IdentifiableStateTreeDataNode dataNode) {

        final ErrorReasonContainer errorReasonContainer = (ErrorReasonContainer) dataNode.getUserObject("defaultUserObject");
        // The container keeps the moment in UTC. Converting it once here makes the date (%2) and
        // the time of day (%3) in the headline come from the same local date-time value.
        final DateTime dateTimeLocal = errorReasonContainer.getDateAndTimeUTC().toLocalDateTime();

        panelModel.putValue("keyHeadLine", UITextBlock.textDE("Die letzte Neuberechnung der Plan-Datenebene '%1' am %2 um %3 konnte nicht vollständig durchgeführt werden.")
                .param("%1", dataNode.toData())
                .param("%2", dateTimeLocal.getDate())
                .param("%3", dateTimeLocal.getTimeOfDay())
                .build());
        panelModel.putValue("keyMediaDocument", errorReasonContainer.getMediaDocument());
        panelModel.putValue("keyHyperlink", new RevalidationActions.RevalidateTimeLevelAction(uiContext, dataNode.getObjectID()));
    }
}
