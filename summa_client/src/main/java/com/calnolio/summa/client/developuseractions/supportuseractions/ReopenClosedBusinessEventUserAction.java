/*
 * Developer action that reopens closed booking documents. It first shows a warning that requires a
 * signed customer agreement, then opens BusinessEventReopenDialog so the user can choose
 * documents. Finally it sends the chosen ids to DevelopActionsServlet to mark them for reopening.
 * Each step runs only if the previous one was not cancelled.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.ui_x.dialog.result.ResultMap;
import ln.ui_x.optionpane.Answer;

public class ReopenClosedBusinessEventUserAction extends ClientUserAction {

    public ReopenClosedBusinessEventUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Abgeschlossene Buchungsbelege öffnen"));
    }

    @SuppressWarnings("unchecked")
        // Für List<Long>, diese kann nicht explizit typsicher casted werden
    @Override
    protected void doExecute(ActionEvent actionEvent) {

        // The warning dialog carries the same title as the action's name.
        final Text title = Text.valueOf("Abgeschlossene Buchungsbelege öffnen");
        final TextBlock textBlock = TextBlock.valueOf("Abgeschlossene Buchungsbelege dürfen nur nach schriftlicher Absprache mit dem Kunden und dem Vertrieb geöffnet werden.\n" +
                "Es muss ein unterschriebenes Dokument des Kunden vorliegen, aus dem hervorgeht, dass alle rechtlichen Implikationen verstanden\n" +
                "wurden und gewünscht sind. Mit dem Fortfahren bestätigen Sie, das Ihnen dieses Dokument vorliegt.");


        final Answer answer = LNOptionPane.showOKCancelDialog(getUIContext().getUiContainer().getXWindow(), title, textBlock);

        // Only Answer.CANCEL stops here; any other answer continues to the selection dialog.
        if (answer != Answer.CANCEL) {

            final ResultMap resultMap = BusinessEventReopenDialog.showDialog(getUIContext(), Text.valueOf("Belege öffnen"));

            if (!resultMap.wasDialogCanceled()) {
                // The selection comes back as an untyped result-map entry under this key and is
                // cast to List<Long> without a check.
                reopenBusinessEvents((List<Long>) resultMap.get("selectedClosedBusinessEventsForOID"));
            }
        }
    }

    /**
     * Nothing is shown on success. A server failure opens an exception dialog titled with the
     * action's name, holding the message and the exception, and is not rethrown.
     */
    private void reopenBusinessEvents(List<Long> selectedClosedBusinessEventsForOID) {
        try {
            ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).createListOfBusinessEventsMarkedToBeReopened(selectedClosedBusinessEventsForOID);

        } catch (ServerAccessException e) {
            LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(getName())
                    .withMessage(LNException.getMessageDataFrom(e))
                    .withThrowable(e)
                    .show();
        }
    }
}
