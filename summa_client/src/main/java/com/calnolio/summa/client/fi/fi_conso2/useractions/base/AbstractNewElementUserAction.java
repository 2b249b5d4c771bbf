/*
 * Runs the shared flow for creating a new element under a tree node. doExecute builds default
 * properties, a dialog lets the user edit them, and the servlet call supplied by the subclass
 * sends them to the server behind a please-wait dialog. When the server answers with the error
 * code "NameAlreadyInUse", the user is asked whether to force creation, and the flow repeats with
 * that answer.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractNewElementUserAction extends ClientUserAction {

    private final TreeDataNode parent;

    protected AbstractNewElementUserAction(UIContext uiContext, @NotNull Data name,
                                           @NotNull Symbol symbol, TreeDataNode parent) {
        super(uiContext, name, symbol);
        this.parent = parent;
    }

    @Override
    protected final void doExecute(ActionEvent e) {
        Map<String, Object> defaultProperties = createDefaultProperties();
        createElement(defaultProperties, false);
    }

    /**
     * Receives the parent node's object ID, the properties map and the force flag.
     */
    @FunctionalInterface
    public interface CreateServletCall {
        void call(long ownerConsolidatableGroupId, Map<String, Object> properties, boolean force) throws ServerAccessException;
    }

    private void createElement(Map<String, Object> properties, boolean force) {
        ResultMap<String> resultMap;
        // A forced retry skips the dialog and resends the properties already entered. Cancelling
        // the dialog ends the action without any server call.
        if (!force) {
            resultMap = createNewElementDialog(properties);
            if (resultMap.wasDialogCanceled()) {
                return;
            }
        }
        try {
            CreateServletCall runnable = getServletRunnable();
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                    buildCreatingMessage((NameData) properties.get("name")),
                    (ServerAccessRunnable) () -> runnable.call(parent.getObjectID(), properties, force));
        } catch (ServerAccessException e) {
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                // Yes retries with force true. No calls this method again with force false, which
                // reopens the dialog with the same properties, so the loop repeats until creation
                // succeeds, the user cancels or another error appears.
                createElement(properties, LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e)));
            } else {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    protected TreeDataNode getParent() {
        return parent;
    }

    protected abstract CreateServletCall getServletRunnable();

    protected abstract ResultMap<String> createNewElementDialog(Map<String, Object> properties);

    protected abstract Map<String, Object> createDefaultProperties();

    private Data buildCreatingMessage(NameData name) {
        return (Data) UIText.textDE("Das Element '%1' wird angelegt.")
                .param("%1", name)
                .build();
    }
}
