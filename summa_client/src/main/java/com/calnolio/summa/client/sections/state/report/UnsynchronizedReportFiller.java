/*
 * Fills the report for a plan time level that is not synchronized with the original time level.
 * The node's object ID is used as a time level ID to load the time level through DimensionAccess.
 * The time level's closed flag decides whether the document adds a notice that synchronization is
 * impossible, and whether a synchronize action is offered. The action is offered only for an open
 * time level, and only when the current user holds the configure-time-levels or the
 * view-database-state permission. It delegates to TimeLevelActions with the time level ID.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.client.sections.timelevel.TimeLevelActions;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

/**
 * Assembles a report for a state tree data node that represents a change in the
 * original time level after the plan time level was initialized or last synchronized.
 */
class UnsynchronizedReportFiller implements ReportPanelFiller {

    /**
     * Single shared instance; the filler holds no state.
     */
    static final ReportPanelFiller INSTANCE = new UnsynchronizedReportFiller();

    private UnsynchronizedReportFiller(){}

    @Override
    public void fillReportPanelModel(StateReportPanelModel panelModel, UIContext uiContext, IdentifiableStateTreeDataNode dataNode) {

        // Loaded once and used for both the document and the hyperlink decision, so both read the
        // same object's closed state.
        final TimeLevelTreeDataNode timeLevelDataNode = DimensionAccess.getInstance().getTimeLevel(dataNode.getObjectID());

        panelModel.putValue("keyHeadLine", UIText.DE("Die Plan-Datenebene ist nicht mit der Ist-Datenebene synchronisiert."));
        panelModel.putValue("keyMediaDocument", buildUnsynchronizedDocument(timeLevelDataNode.isClosed()));

        // Examples: a closed time level yields two paragraphs and no action. An open time level
        // whose user lacks both permissions yields one paragraph and no action. When the condition
        // fails, this method writes nothing to the "keyHyperlink" key.
        if (!timeLevelDataNode.isClosed() && (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS)
                || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.VIEW_DATABASE_STATE_PERMISSION))) {
            panelModel.putValue("keyHyperlink", new SynchronizeTimeLevelAction(uiContext, dataNode.getObjectID()));
        }
    }

    private static MediaDocument buildUnsynchronizedDocument(final boolean timeLevelClosed) {

        final MediaDocument theMediaDocument = new MediaDocument();

        theMediaDocument.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Seit der Neuanlage bzw. der letzten Synchronisation wurden in der Ist-Datenebene Änderungen vor Beginn dieser Datenebene durchgeführt. Um die Änderungen in diese Datenebene zu übernehmen, muss die Datenebene synchronisiert werden."))));

        // This extra paragraph explains why closed time levels get no action; it is the only
        // difference between the two possible documents.
        if (timeLevelClosed) {
            theMediaDocument.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Die Plan-Datenebene kann zurzeit nicht synchronisiert werden, da die Plan-Datenebene geschlossen ist."))));
        }

        return theMediaDocument;
    }

    /**
     * Synchronizes the plan time level with the original time level.
     */
    private static class SynchronizeTimeLevelAction extends ClientUserAction {

        /**
         * Captured when the report is built, so the action synchronizes the time level shown at
         * that moment.
         */
        private final long timeLevelId;

        private SynchronizeTimeLevelAction(final UIContext uiContext, final long timeLevelId) {
            super(uiContext, UIText.DE("Plan-Datenebene mit der Ist-Datenebene synchronisieren"));
            this.timeLevelId = timeLevelId;
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {
            // The cast expects the action's UI context to be a DetailPanelContext; any other
            // context type throws ClassCastException when the action runs.
            TimeLevelActions.doActionSynchronizeTimeLevel((DetailPanelContext) getUIContext(), this.timeLevelId);
        }
    }
}
