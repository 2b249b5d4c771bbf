/*
 * A user action that asks for a name through NewHistoricalRateJournalHandlerDialogCreator. When a
 * name is given, it has Currency2PanelServlet create a user-generated historical rate handler for
 * the tree node, using the booking model's financial area and time level. A cancelled dialog does
 * nothing, and a ServerAccessException is shown as an error message instead of being rethrown.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;

import java.awt.event.ActionEvent;

import ln.base_data.text.Name;

public class NewHistoricalRateJournalHandlerUserAction extends ClientUserAction {

	private final TreeDataNode treeNode;
	private final BookingTreeViewModel bookingModel;

	/**
	 * The label and symbol come from the GENERATED_BY_USER type, matching those of the naming
	 * dialog.
	 */
	NewHistoricalRateJournalHandlerUserAction(final UIContext context, final TreeDataNode peggingHandlerTreeDataNode, final BookingTreeViewModel bookingModel) {
		super(context, HistoricalRateJournalHandlerType.GENERATED_BY_USER.getTypeDescription(), HistoricalRateJournalHandlerType.GENERATED_BY_USER.getSymbol());

		this.treeNode = peggingHandlerTreeDataNode;
		this.bookingModel = bookingModel;
	}

	@Override
	protected void doExecute(ActionEvent actionevent) {
		final Name name = NewHistoricalRateJournalHandlerDialogCreator.queryNewName(getUIContext(), bookingModel);

		if (name != null) {
			try {
				// The object IDs of the given tree node, the financial area and the time level are
				// read when the action runs, not at construction.
				ServletAccess.get(Currency2PanelServlet.class).createHistoricalRateBEHandlerByUser(
						name,
						treeNode.getObjectID(),
						bookingModel.getFinancialArea().getObjectID(),
						bookingModel.getTimeLevel().getObjectID());
			} catch (ServerAccessException se) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), se);
			}
		}
	}

}
