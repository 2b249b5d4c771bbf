/*
 * User action that shows the currency conversion dialog for the current UI context and, unless it
 * is canceled, asks the server to create a conversion from the selected transaction and display
 * currency lists in the given folder. A server access failure is shown to the user rather than
 * thrown.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

/** Action that opens a dialog panel that lets the user choose the
 * {@link TransactionCurrencyTreeDataNode TransactionCurrencies} and
 * {@link DisplayCurrencyTreeDataNode DisplayCurrencies} of a new currency conversion,
 * which is then created in the folder.
*/
public final class NewCurrencyConversionUserAction extends ClientUserAction {

    /**
     * Target folder; its object ID is sent to the server with the currency lists.
     */
    private final FolderTreeDataNode folder;

	public NewCurrencyConversionUserAction(UIContext dataProvider, FolderTreeDataNode folder) {
        super(dataProvider, UIText.DE("Wechselkurstabelle"));
        this.folder = folder;
		setSymbol(Symbol.CURRENCY_16);
	}

	@Override
	protected void doExecute(final ActionEvent event) {
		runDialogAndCreate();
	}

	private void createCurrencyConversion2(List<TransactionCurrencyTreeDataNode> transactionCurrencyList, List<DisplayCurrencyTreeDataNode> displayCurrencyList) {
        try {
            // ServerAccessException is caught and shown here, so the action ends normally after a
            // server failure.
            Currency2PanelServlet servlet = ServletAccess.get(Currency2PanelServlet.class);
            servlet.createCurrencyConversion(transactionCurrencyList, displayCurrencyList, folder.getObjectID());
        } catch (ServerAccessException e) {
		    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
	    }
    }

    private void runDialogAndCreate() {
		// The cast requires the app frame view config to be a ClarkAppFrameViewConfig, otherwise
		// it throws ClassCastException.
		ResultMap<String> resultMap = NewCurrencyConversionDialogCreator.showDialog(getUIContext(), 
		        (ClarkAppFrameViewConfig) getUIContext().getAppFrameViewConfig());
		if (!resultMap.wasDialogCanceled()) {
			// The keys match those that showDialog sets, and the lists arrive already validated by
			// the dialog's commit check.
			createCurrencyConversion2(resultMap.get("transactionCurrencyList"), resultMap.get("displayCurrencyList"));
		}
	}
}
