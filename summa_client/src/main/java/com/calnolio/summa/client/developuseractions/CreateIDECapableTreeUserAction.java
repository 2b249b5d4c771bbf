/*
 * Development action that asks the develop-actions servlet to create a repository tree for the
 * IDE. It shows any server access error to the user instead of propagating it, and it takes no
 * input from the user or the action event.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

public class CreateIDECapableTreeUserAction extends ClientUserAction {

    CreateIDECapableTreeUserAction(UIContext uiContext) {
        super(uiContext, UIText.DE("Erzeuge einen Arbeitsbereich für die IDE"));
    }

    @Override
    protected void doExecute(ActionEvent e) {
        try {
            ServletAccess.get(DevelopActionsServlet.class).createRepositoryTree();
        } catch (ServerAccessException e1) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e1);
        }
    }


}
