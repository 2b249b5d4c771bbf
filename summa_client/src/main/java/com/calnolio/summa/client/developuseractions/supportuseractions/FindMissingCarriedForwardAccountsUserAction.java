/*
 * Developer action that lists subsidiary-ledger accounts without a carry-forward account. It first
 * fetches the report from DevelopActionsServlet under a please-wait dialog. It then shows the
 * report in a table dialog whose hyperlinks navigate to the linked item through SarahAccessBridge.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class FindMissingCarriedForwardAccountsUserAction extends ClientUserAction {

    public FindMissingCarriedForwardAccountsUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Finde Nebenbuchkonten ohne Übertragskonto"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        // The report is loaded before the dialog exists, so if loading fails the exception
        // propagates and no dialog opens.
        SimpleTableReport report = loadMissingAccountsReport();

        // Selection is single but not required. Each hyperlink string is turned into a navigation
        // point by the access bridge and navigated to in this action's UI context.
        SimpleTableReportDialogCreator.create(getUIContext().getXWindow(), getUIContext(),
                Text.valueOf("Finde Nebenbuchkonten ohne Übertragskonto"),
                UIText.NIL,
                report,
                SimpleTableReportDialogCreator.SelectionConfig.SINGLE_SELECTION_WITH_NO_SELECTION_REQUIRED)
                .withHyperlinkHandler(s -> getUIContext().navigateTo(getAccessBridge().loadNavigationPoint(getUIContext(), s)))
                .show();
    }

    private SimpleTableReport loadMissingAccountsReport() {
        try {
            ServerAccessCall<SimpleTableReport> call = () -> ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).readMissingCarriedForwardAccounts();
            // The wait dialog uses the current container's context from UIController rather than
            // this action's context.
            return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    UIController.getInstance().getCurrentUIContainer().getUIContext(),
                    Text.valueOf("Suche Nebenbuchkonten ohne Übertragskonto..."),
                    call);
        } catch (ServerAccessException e) {
            // The error is shown, then rethrown unchecked, so doExecute stops before building the
            // dialog.
            LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Fehler"), LNException.getMessageDataFrom(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * The bridge singleton is obtained inside AccessController.doPrivileged, so the lookup runs
     * with this class's own permissions instead of those of its callers.
     */
    @SuppressWarnings("Duplicates")
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
