/*
 * Menu action that creates a single financial statement node under the current parent. It opens
 * the single statement dialog and, unless that is cancelled, picks one of two paths. If a template
 * was chosen, the server copies it under the entered name and month range; otherwise the server
 * creates a new node. Server errors on either path are shown as messages.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

public class CreateSmartAccountingFinancialStatementNodeUserAction extends AbstractCreateNodeUserAction {

    public CreateSmartAccountingFinancialStatementNodeUserAction(UIContext uiContext, NodeCreationConfig config) {
        super(uiContext, config);
    }

    @Override
    protected void doExecute(ActionEvent event) {
        ResultMap<String> resultMap = SingleStatementDialog.openDialog(getUIContext(), getParentNode(), getTreeInfo().getMultidimensionalTreeOID());
        // A cancelled dialog ends the action without any server call.
        if (!resultMap.wasDialogCanceled()) {
            String name = resultMap.get("name");
            MonthRange monthRange = resultMap.get("monthRange");
            IdentifiableView templateStatementView = resultMap.get("templateStatement");
            if (templateStatementView != null) {
                try {
                    // The copy runs as a runnable under a wait dialog. Unlike the consolidated
                    // action, there is no abort controller, no initial tasks and no copy-result
                    // dialog.
                    ServerAccessRunnable copyCall = () -> ServletAccess.get(FinancialStatementServlet.class)
                        .createFinancialStatementCopy(templateStatementView.getObjectID(), getParentNode().getObjectID(), Name.safeValueOf(name),
                            monthRange);
                    ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                        (Data) UIText.DE("Einzelabschluss erzeugen..."), copyCall);
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                }
            } else {
                try {
                    // Without a template the node is created directly, with no wait dialog.
                    ServletAccess.get(FinancialStatementServlet.class).createSmartAccountingFinancialStatementNode(getParentNode().getObjectID(), monthRange,
                        Name.safeValueOf(name));
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                }
            }
        }

    }

    /**
     * Gets the bridge singleton inside a privileged block, so the lookup runs with this class's
     * permissions instead of its callers'.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
