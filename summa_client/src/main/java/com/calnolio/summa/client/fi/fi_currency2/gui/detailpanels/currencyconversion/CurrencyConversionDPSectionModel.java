/*
 * Loads, guards and saves the data behind the exchange rate table panel. loadData adds a fixed
 * type caption under key_type after the inherited load and then clears the change flag. Write
 * access depends on a single currency-configuration permission. Commits go through saveChanges,
 * which sends the whole model map to PanelDataServlet. On a name conflict it asks the user and, on
 * consent, repeats the call with duplicate names allowed.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.currencyconversion;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * DPSectionModel for {@link CurrencyConversionDPSection}.
 */
public final class CurrencyConversionDPSectionModel extends DefaultDPSectionModel {

    @Override
    public void loadData() throws LoadDataException {
        // The inherited load runs first, so key_type is set on top of whatever it loaded.
        super.loadData();

        set("key_type", UIText.DE("Wechselkurstabelle"));

        propHasChanged().set(false); // loading does not count as a change
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Without CONFIGURE_CURRENCIES the panel opens read-only; nothing else affects the mode.
        if (SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
    }

    @Override
    protected boolean doCommitChanges() {
        // The first attempt never accepts a name that is already in use.
        return saveChanges(false);
    }

    private boolean saveChanges(final boolean allowDuplicateName) {
        try {

            // send update to server
            PanelDataServlet servlet = (PanelDataServlet) ServletAccess.get(PanelDataServlet.class, getLock(),
                    true);
            // Sends the node's object ID and the full model map; the flag tells the server whether
            // a name already in use may be kept.
            servlet.updateByPanelDataIncludingIdentifiableName(node.getObjectID(), getMap(), allowDuplicateName);

            return true;
        } catch (ServerAccessException e) {
            // Only the NameAlreadyInUse error code leads to the yes/no dialog with the server's
            // message. Yes repeats the save with duplicates allowed and returns that result; No
            // falls through to false.
            if (Util.equals("NameAlreadyInUse", e.getErrorCode())) {
                boolean forceSave = LNOptionPane.showYesNoDialog(context.getUiContainer(),
                        UIText.DE("\u00c4nderungen speichern"), LNException.getMessageDataFrom(e));
                if (forceSave) {
                    return saveChanges(true);
                }
            } else {
                // Any other server error is shown to the user, and the commit reports failure.
                ServerAccessUIUtil.showErrorMessage(context, e);
            }

            return false;
        }
    }
}
