/*
 * Menu action that creates a consolidated financial statement node under the current parent. It
 * opens the consolidated statement dialog and reads the name, month range and optional template
 * from its result. With a template, the server copies the template and the initial tasks run for
 * the returned execution containers. Views collected by the task callback are then deleted, and
 * the copy result is shown. Without a template, the server creates a new node. Server errors on
 * either path are shown as messages.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.client.sections.project.IDEProgramTaskGroup;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppCopyContainer;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

public class CreateConsolidatedFinancialStatementNodeUserAction extends AbstractCreateNodeUserAction {

    public CreateConsolidatedFinancialStatementNodeUserAction(UIContext uiContext, NodeCreationConfig config) {
        super(uiContext, config);
    }

    @Override
    protected void doExecute(ActionEvent event) {
        ResultMap<String> resultMap = ConsolidatedStatementDialog.openDialog(getUIContext(), getParentNode(), getTreeInfo().getMultidimensionalTreeOID());
        // A cancelled dialog ends the action without any server call.
        if (!resultMap.wasDialogCanceled()) {
            String newNodeName = resultMap.get("name");
            MonthRange monthRange = resultMap.get("monthRange");
            IdentifiableView templateStatementView = resultMap.get("templateStatement");
            if (templateStatementView != null) {
                try {
                    // The same controller is handed to the request lambda and to the wait-dialog
                    // helper, so both use one abort controller.
                    ServletRequestAbortController abortController = new ServletRequestAbortController(getUIContext());
                    ServerAccessCall<AppCopyContainer> copyCall = () -> ServletAccess.get(FinancialStatementServlet.class, abortController)
                        .createFinancialStatementCopy(templateStatementView.getObjectID(), getParentNode().getObjectID(), Name.safeValueOf(newNodeName),
                            monthRange);
                    AppCopyContainer appCopyContainer = ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(),
                        (Data) UIText.DE("Konzernabschluss erzeugen..."), copyCall, abortController);
                    List<IdentifiableView> failedDeletableViews = new ArrayList<>();
                    try {
                        // Views passed to the callback are collected and, if there are any, handed
                        // to the bridge for deletion in a single call.
                        IDEProgramTaskGroup.executeInitialTask(getUIContext(), appCopyContainer.getExecutionContainers(), failedDeletableViews::add);
                        if (!failedDeletableViews.isEmpty()) {
                            SarahAccessBridge.getInstance().deleteAndGetNotDeletableViews(getUIContext(), failedDeletableViews);
                        }
                    } catch (ServerAccessException e) {
                        // The rethrown exception lands in the outer handler, so a failure here
                        // shows an error and skips the result dialog.
                        throw passThroughException(e);
                    }
                    // The result dialog appears only if the copy reported updated or omitted apps.
                    ConsolidatedStatementUtil.displayAppCopyResultIfNecessary(getUIContext(), appCopyContainer, UIText.DE("Konzernabschluss erzeugen"));
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                }
            } else {
                try {
                    // Without a template the node is created directly, with no wait dialog or
                    // abort controller.
                    ServletAccess.get(FinancialStatementServlet.class)
                        .createConsolidatedFinancialStatementNode(getParentNode().getObjectID(), monthRange, Name.safeValueOf(newNodeName));
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                }
            }
        }
    }

    private static ServerAccessException passThroughException(ServerAccessException e) {
        // returns the given exception unchanged
        return e;
    }
}
