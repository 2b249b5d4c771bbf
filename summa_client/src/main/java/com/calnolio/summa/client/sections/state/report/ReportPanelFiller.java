package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;

/**
 * Assembles a report for a {@link com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode}.
 * Filler instances represent different reports displayed based on the node type
 * or the state it represents.
 */
interface ReportPanelFiller {

    /**
     * Adds all values to the report using {@link StateReportPanelModel#putValue}.
     * The keys "keyHeadLine", "keyMediaDocument", "keyPrintableMediaDocument"
     * and "keyHyperlink" are used to position the corresponding values at the current layout.
     *
     * @param panelModel   Report that displays the current state.
     * @param uiContext    UI for displaying user actions and server errors.
     * @param dataNode     Tree structure of server state that is displayed in the report.
     */
    void fillReportPanelModel(StateReportPanelModel panelModel, UIContext uiContext, IdentifiableStateTreeDataNode dataNode);
}
