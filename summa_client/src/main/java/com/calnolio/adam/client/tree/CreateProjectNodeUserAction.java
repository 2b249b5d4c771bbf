/*
 * Creates a project node under the current parent after a dialog asks for a name, a project
 * category and a transaction currency. The nested dialog creator adds the two selection rows and
 * preselects the first transaction currency from the iterator. It stores both selections in the
 * result map under "category" and "transactionCurrency" for doExecute. Cancelling, a NIL name or a
 * null selection ends the action without a server call, and a server failure is shown as an error
 * message.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * User action for creating a project node.
 */
public class CreateProjectNodeUserAction extends AbstractCreateNodeUserAction
{

	private static final class ProjectDialogCreator extends AbstractNewElementOKCancelDialogCreator
	{

		/**
		 * Runs after the super constructor, so getUIContext already answers; the field must exist
		 * before initDialogRows places it.
		 */
		private final ListSelectionField categoryField = SimpleCategorySelectionField.createForDialog(SimpleCategories.PROJECT,
				this.getUIContext(), false);

		private final TransactionCurrencySelectionField currencyField = TransactionCurrencySelectionField.create();

		/**
		 * Builds a fresh creator for each showing and returns its result map, so no dialog state
		 * carries over between calls.
		 */
		static ResultMap<String> showDialog(UIContext ctx)
		{
			AbstractNewElementOKCancelDialogCreator dialogCreator = new ProjectDialogCreator(ctx);
			return AbstractNewElementOKCancelDialogCreator.showDialog(ctx, dialogCreator);
		}

		private ProjectDialogCreator(UIContext ctx)
		{
			super(ctx, UIText.DE("Projekt"), Symbol.NIL, null, () -> null);
			initDialogRows();
		}

		@Override
		protected void updateResult(ResultMap<String> resultMap)
		{
			super.updateResult(resultMap);
			// The super call stays first because doExecute reads "newElementName" from the same
			// map, and this method does not set that key.
			resultMap.set("category", getSelectedCategory());
			resultMap.set("transactionCurrency", getSelectedTransactionCurrency());
		}

		IdentifiableView getSelectedCategory()
		{
			return (IdentifiableView) categoryField.getCellEditorValue();
		}

		IdentifiableView getSelectedTransactionCurrency()
		{
			return currencyField.getSelectedCurrency();
		}

		private void initDialogRows()
		{
			addLabelWithComponentRow(UIText.DE("Kategorie:"), categoryField, FormPanel.HORIZONTAL_FILL, true);

			currencyField.initSelectionFieldAndIncludeHyperLink(getUIContext(), getUIContext().getAppFrameViewConfig());
			Iterator<TransactionCurrencyTreeDataNode> tcIt = CurrencyClientUtil.getTransactionCurrencyIterator(false, false);
			// When no transaction currency exists, the field starts empty and the action later
			// skips creation unless the user picks one.
			TransactionCurrencyTreeDataNode selectedTransactionCurrency = tcIt.hasNext() ? tcIt.next() : null;
			currencyField.setSelectedCurrency(selectedTransactionCurrency);

			addLabelWithComponentRow(UIText.DE("Transaktionswährung:"), currencyField, FormPanel.HORIZONTAL_FILL, true);
		}
		
		@Override
		protected void onShow(@NotNull Runnable windowCloser) 
		{
			// The currency field is activated before the inherited show logic runs and deactivated
			// again in onClose.
			currencyField.activate();
			
			super.onShow(windowCloser);
		}
		
		@Override
		protected void onClose() 
		{
			currencyField.deactivate();
		}
		
	}

	CreateProjectNodeUserAction(UIContext ctx, NodeCreationConfig nodeCreationConfig)
	{
		super(ctx, nodeCreationConfig);
	}

	@Override
	protected void doExecute(ActionEvent e)
	{
		UIContext ctx = getUIContext();

		ResultMap<String> resultMap = ProjectDialogCreator.showDialog(ctx);

		// Cancellation is checked before any value in the map is read.
		if (resultMap.wasDialogCanceled())
		{
			return;
		}

		Name newNodeName = resultMap.get("newElementName");

		if (newNodeName.isNIL())
		{
			return;
		}

		try
		{
			final IdentifiableView category = resultMap.get("category");
			final IdentifiableView transactionCurrency = resultMap.get("transactionCurrency");

			// A missing category or currency ends the action quietly, without a message.
			if (category == null || transactionCurrency == null)
			{
				return;
			}

			AdamMiscServlet miscServlet = ServletAccess.get(AdamMiscServlet.class);
			final long parentNodeID = getParentNode().getObjectID();

			// Sends only object IDs for the parent, the category and the currency, together with
			// the new name.
			miscServlet.createProjectNode(parentNodeID, newNodeName, category.getObjectID(), transactionCurrency.getObjectID());

		}
		catch (ServerAccessException ae)
		{
			ServerAccessUIUtil.showErrorMessage(ctx, ae);
		}
	}

}
