/*
 * User action labelled "limit cache to half"; running it calls cleanUpCache() on the shared
 * ValueManager.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.text.Text;

public class LimitClientCacheUserAction extends ClientUserAction {

    public LimitClientCacheUserAction(UIContext uiContext) {
        super(uiContext, (Data) Text.valueOf("limit cache to half"));
    }

    @Override
    protected void doExecute(ActionEvent event) {
        ValueManager.getInstance().cleanUpCache();
    }
}
