/*
 * User action that asks for transaction currency names and a digit count through
 * TransactionCurrencyDialog and has the server create them in the given folder. A
 * "NameAlreadyInUse" error code from the server leads to a yes/no question: yes sends the same
 * input again with replace set and no dialog, no reopens the dialog with the previous input. Any
 * other server error is shown to the user.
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

public final class NewTransactionCurrencyUserAction extends ClientUserAction {

    private final FolderTreeDataNode folder;

    public NewTransactionCurrencyUserAction(UIContext dataProvider, FolderTreeDataNode folder) {
        super(dataProvider, UIText.DE("Transaktionswährung"), Symbol.CURRENCY_16);
        this.folder = folder;
    }

    @Override
    protected void doExecute(ActionEvent event) {
        // Starts with no preset names, 2 decimal digits, the dialog shown and replace off.
        createTransactionCurrencies2(null, 2, true, false);
    }

    /**
     * Recurses once per name conflict, passing the last names and digits on as the next defaults.
     */
    private void createTransactionCurrencies2(final @Nullable String[] defaultNames, final int defaultDigits,
                              boolean showDialog, boolean replace) {

        String[] names;
        int decimalDigits;
        if (showDialog) {
            ResultMap<TransactionCurrencyDialog.TransactionCurrencyResultKey> result = 
                    TransactionCurrencyDialog.showDialog(getUIContext(), defaultNames, defaultDigits);
            if (result.wasDialogCanceled())
                return;

            names = result.get(TransactionCurrencyDialog.TransactionCurrencyResultKey.NAMES_ARRAY);
            decimalDigits = result.get(TransactionCurrencyDialog.TransactionCurrencyResultKey.DECIMAL_DIGITS);
        } else {
            // Reached only from the overwrite retry, where names and digits come from the previous
            // attempt.
            names = defaultNames;
            decimalDigits = defaultDigits;
        }

        try {
            // Only the branch without a dialog can leave names null, and only with null defaults.
            if (names == null) throw new IllegalStateException("snh: names must not be null");
            Currency2PanelServlet servlet = ServletAccess.get(Currency2PanelServlet.class);
            servlet.createTransactionCurrencies(folder.getObjectID(), names, decimalDigits, replace);
        } catch (ServerAccessException e) {
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                boolean doOverwrite = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
                // Example: a conflict followed by "no" gives showDialog true and replace false,
                // reopening the dialog with the old names; "yes" gives showDialog false and
                // replace true, resending them directly. A retry with showDialog false that
                // conflicts again and is answered "no" resends without replace and without a
                // dialog.
                createTransactionCurrencies2(names, decimalDigits, !doOverwrite && showDialog, doOverwrite);
            } else {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }
}
