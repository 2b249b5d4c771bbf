/*
 * User action that opens ValueAnalyzerDialog through its showViewOldDialog entry. It passes the
 * action's UI context and name, and reads no result back.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

public class AnalyseValuesUserAction extends ClientUserAction {

    public AnalyseValuesUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Analyse der Werte in der Datenbank"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        ValueAnalyzerDialog.showViewOldDialog(getUIContext(), getName());
    }

}
