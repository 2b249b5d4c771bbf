/*
 * Holds the two user actions that trigger a server-side revalidation: one for a whole time level
 * by ID, and one for a single value listener node. Each action wraps its servlet call in a
 * ServerAccessRunnable and hands it to the shared executeRevalidation helper. The helper runs the
 * call behind a please-wait dialog and then shows a success message, or shows the server error if
 * the call fails.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

/**
 * {@link ClientUserAction}s for time level revalidations.
 *
 */
class RevalidationActions {

    /**
     * This is a static holder only; the throw rejects any instance creation, including from inside
     * the class.
     */
    private RevalidationActions() {
        throw new UnsupportedOperationException("no instance necessary");
    }

    private static void executeRevalidation(final UIContext uiContext, final ServerAccessRunnable runnable) {

        try {
            // execute revalidation and display please wait message box.
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext, UIText.DE("Abhängige Geschäftsvorfälle neu berechnen"), runnable);
            // Reached only after the call above returns normally; a ServerAccessException skips
            // this line and goes to the catch block.
            LNOptionPane.showInformationMessage(uiContext.getUiContainer(), UIText.DE("Abhängige Geschäftsvorfälle neu berechnen"), UIText.DE("Die Neuberechnung wurde erfolgreich durchgeführt!"));
        } catch (ServerAccessException sae) {
            ServerAccessUIUtil.showErrorMessage(uiContext, sae);
        }
    }

    static class RevalidateTimeLevelAction extends ClientUserAction {
        /**
         * Captured when the report is built, so the action revalidates this time level even if the
         * panel later shows another node.
         */
        private final long timeLevelId;

        RevalidateTimeLevelAction(final UIContext uiContext, final long timeLevelId) {

            super(uiContext, UIText.DE("Alle abhängigen Geschäftsvorfälle in dieser Plan-Datenebene neu berechnen"));
            this.timeLevelId = timeLevelId;
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {

            // The lambda defers the servlet call, so it runs inside executeRevalidation's dialog
            // and error handling rather than when the lambda is created.
            final ServerAccessRunnable runnable = () -> ServletAccess.get(StateServlet.class).updateRevalidateTimeLevel(timeLevelId);
            executeRevalidation(getUIContext(), runnable);
        }
    }

    static class RevalidateValueAction extends ClientUserAction {
        /**
         * The whole node is kept. Its display data is read for the label in the constructor, and
         * its object ID is read only when the action runs.
         */
        private final IdentifiableStateTreeDataNode dataNode;

        RevalidateValueAction(final UIContext uiContext, final IdentifiableStateTreeDataNode dataNode) {

            super(uiContext, UIText.textDE("Geschäftsvorfall '%1' neu berechnen").param("%1", dataNode.toData()).build());
            this.dataNode = dataNode;
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {

            // Revalidates only the value listener identified by the node's object ID, not the
            // whole time level.
            final ServerAccessRunnable runnable = () -> ServletAccess.get(StateServlet.class).updateRevalidateValueListener(dataNode.getObjectID());
            executeRevalidation(getUIContext(), runnable);
        }
    }
}
