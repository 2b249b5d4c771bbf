/*
 * User action that asks for display currency names and a digit count through
 * DisplayCurrencyDialog, then has the server create them in the given folder. If the server
 * answers with error code "NameAlreadyInUse", the user is asked whether to overwrite: yes resends
 * the same input with replace set and no dialog, no reopens the dialog filled with the previous
 * input. Other server errors are shown to the user.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;

import java.awt.event.ActionEvent;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.Nullable;

public final class NewDisplayCurrencyUserAction extends ClientUserAction {

    private final FolderTreeDataNode folder;

    public NewDisplayCurrencyUserAction(UIContext dataProvider, FolderTreeDataNode folder) {
        super(dataProvider, UIText.DE("Anzeigewährung"), Symbol.CURRENCY_16);
        this.folder = folder;
    }

    @Override
    protected void doExecute(ActionEvent event) {
        // First pass: no preset names, 2 digits, dialog shown, nothing replaced.
        createDisplayCurrencies2(null, 2, true, false);
    }

    /**
     * Calls itself after a name conflict, carrying the last names and digits forward as defaults.
     */
    private void createDisplayCurrencies2(final @Nullable String[] defaultNames, final int defaultDigits,
                                          boolean showDialog, boolean replace) {

        String[] names;
        int decimalDigits;
        if (showDialog) {
            ResultMap<DisplayCurrencyDialog.DisplayCurrencyResultKey> result = DisplayCurrencyDialog.showDialog(getUIContext(), defaultNames, defaultDigits);
            if (result.wasDialogCanceled())
                return;

            names = result.get(DisplayCurrencyDialog.DisplayCurrencyResultKey.NAMES_ARRAY);
            decimalDigits = result.get(DisplayCurrencyDialog.DisplayCurrencyResultKey.DECIMAL_DIGITS);
        } else {
            // Without a dialog the defaults are sent as they are; doExecute never takes this
            // branch, only the retry after a confirmed overwrite does.
            names = defaultNames;
            decimalDigits = defaultDigits;
        }

        try {
            // names can be null only on the branch without a dialog and with null defaults.
            if (names == null) throw new IllegalStateException("snh: names must not be null");
            Currency2PanelServlet servlet = ServletAccess.get(Currency2PanelServlet.class);
            servlet.createDisplayCurrencies(folder.getObjectID(), names, decimalDigits, replace);
        } catch (ServerAccessException e) {
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                boolean doOverwrite = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
                // Traced: dialog input conflicts and the user says yes, so the retry runs with
                // showDialog false and replace true; the user says no, so it runs with showDialog
                // true and replace false and reopens the dialog prefilled.
                createDisplayCurrencies2(names, decimalDigits, !doOverwrite && showDialog, doOverwrite);
            } else {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }
}
