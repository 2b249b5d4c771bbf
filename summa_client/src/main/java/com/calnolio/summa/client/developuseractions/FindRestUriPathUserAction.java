/*
 * Action that opens the dialog for finding an RQL URI path. The dialog gets the same title the
 * action shows, and false is passed as its last argument.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.common.ide.action.useractions.FindRestUriPathDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.text.Text;

public final class FindRestUriPathUserAction extends ClientUserAction {

    private static final Data title = Text.valueOf("Finde RQL URI-Pfad");

    public FindRestUriPathUserAction(UIContext uiContext) {
        super(uiContext, title);
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        FindRestUriPathDialogCreator.showDialog(getUIContext(), title, false);
    }
}
