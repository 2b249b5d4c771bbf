/*
 * Decides whether editing of the balance lead-over may go ahead on a planning time level that is
 * not synchronised. Users allowed to configure time levels are offered synchronisation; if they
 * accept, a synchronisation request runs on the server with a status display. Without that
 * permission only an information message is shown. askForSynchronisation returns true only when
 * the user accepted and the server call finished without a ServerAccessException.
 * BalanceLeadOverBEDPSectionModel.isOKEnterEditMode uses that result as its answer.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

/**
 * {@link BalanceLeadOverBEDPSectionModel#isOKEnterEditMode()}.
 */
public final class BalanceLeadOverBETimeLevelSynchronizeValidation
{

    /**
     * Throws on every call, including calls through reflection, so the class is used only through
     * its static method and never instantiated.
     */
    private BalanceLeadOverBETimeLevelSynchronizeValidation()
    {
        throw new UnsupportedOperationException();
    }

    public static boolean askForSynchronisation(final TimeLevelTreeDataNode timeLevelNode, final UIContext context)
    {
        // The permission chooses between two paths: offering synchronisation, or only explaining
        // why editing is blocked.
        if (com.calnolio.permission.SecurityManager.current()
            .hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS))
        {
            UITextBlock message =
                UITextBlock
                    .textDE("Die Plan-Datenebene '%1' ist nicht mit der Ist-Datenebene synchronisiert.\n"
                            + "Die Überleitung des Hauptbuchs kann nur in synchronisierten Datenebenen verändert werden.\n"
                            + "Möchten Sie die Plan-Datenebene '%1' jetzt synchronisieren?")
                    .param("%1", timeLevelNode.getNameData()).build();
            // A No answer skips the server call and falls through to return false.
            if (LNOptionPane.showYesNoDialog(context.getUiContainer(),
                UIText.DE("Überleitung des Hauptbuchs bearbeiten"), message))
            {
                try
                {
                    // One controller is handed both to the servlet lookup and to the status
                    // display, tying the request to that display.
                    final SchedulableServletRequestAbortController abortController =
                        new SchedulableServletRequestAbortController(context);

                    ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(context,
                        (ServerAccessRunnable) () ->
                        {
                            TimeLevelSyncServlet timeLevelSyncServlet =
                                ServletAccess.get(TimeLevelSyncServlet.class, abortController);
                            timeLevelSyncServlet.executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(
                                timeLevelNode.getObjectID(),
                                true));
                        }, UIText.DE("Die Plan-Datenebene wird synchronisiert..."),
                        "TIME_LEVEL_SYNCHRONISATION", abortController);
                    // Reached only when the call returned without throwing, so true means the
                    // synchronisation request went through.
                    return true;
                }
                catch (ServerAccessException e)
                {
                    // After the error is shown, control falls through to return false, so edit
                    // mode is not entered.
                    ServerAccessUIUtil.showErrorMessage(context, e);
                }
            }
            return false;
        }
        else
        {
            UITextBlock messageNoCorrectPermission =
                UITextBlock
                    .textDE("Die Plan-Datenebene '%1' ist nicht mit der Ist-Datenebene synchronisiert.\n"
                            + "Die Überleitung des Hauptbuchs kann nur in synchronisierten Datenebenen verändert werden!")
                    .param("%1", timeLevelNode.getNameData()).build();
            LNOptionPane.showInformationMessage(context.getUiContainer(),
                UIText.DE("Überleitung des Hauptbuchs bearbeiten"), messageNoCorrectPermission);
            // Without the permission the result is always false, whatever the user does with the
            // message.
            return false;
        }
    }

}
