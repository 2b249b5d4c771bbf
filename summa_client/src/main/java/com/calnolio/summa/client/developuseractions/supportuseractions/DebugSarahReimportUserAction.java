/*
 * Developer action, labelled as creating a system database backup, that asks MiscServlet to run
 * executeReadingCreateSystemDatabaseBackup. The call is made directly, without the please-wait
 * wrapper the other actions use, and success gives no feedback.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;

import java.awt.event.ActionEvent;

import ln.base_data.text.Name;

public class DebugSarahReimportUserAction extends ClientUserAction {

    public DebugSarahReimportUserAction(UIContext uiContext) {
        super(uiContext, Name.valueOf("Create System DB Backup"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        try {
            ((MiscServlet) ServletAccess.get(MiscServlet.class)).executeReadingCreateSystemDatabaseBackup();

        } catch (ServerAccessException e) {
            // Server failures go through ServerAccessUIUtil's error display and are not rethrown,
            // so the action ends normally.
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }

    }
}
