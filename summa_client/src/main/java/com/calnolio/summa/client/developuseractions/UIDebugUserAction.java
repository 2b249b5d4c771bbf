/*
 * Menu action that opens the library's UI debug dialog for the UIContext given at construction.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.debug.ui.UIDebugPanel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

public class UIDebugUserAction extends ClientUserAction {
    public UIDebugUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("UI-Debug"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        UIDebugPanel.showDebugDialog(getUIContext());
    }
}
