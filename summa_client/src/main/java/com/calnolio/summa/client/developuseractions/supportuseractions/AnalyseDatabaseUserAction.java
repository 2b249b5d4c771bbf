/*
 * User action that opens AnalyseDatabaseDialogCreator's dialog when executed. It passes the
 * action's UI context and uses the action's own name as the dialog title.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

public class AnalyseDatabaseUserAction extends ClientUserAction {

    public AnalyseDatabaseUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Datenbankanalyse"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        AnalyseDatabaseDialogCreator.showDialog(getUIContext(), getName());

    }

}
