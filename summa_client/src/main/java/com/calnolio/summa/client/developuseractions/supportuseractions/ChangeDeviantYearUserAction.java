/*
 * Runs a support action against the develop servlet. It reads the legal entities with a changed
 * first month of the financial year, shows each one with its old and new first month, and after
 * confirmation sends the new months, keyed by object ID, back to the same servlet. An empty list
 * ends the action with a notice, and a server access failure in either call is shown in an
 * exception dialog.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.ui_x.optionpane.Answer;

/**
 * Support action: lists the legal entities whose first month of the financial year was changed
 * and, after confirmation, has the server apply the changed first months.
 */
public class ChangeDeviantYearUserAction extends ClientUserAction {

	public ChangeDeviantYearUserAction(UIContext uiContext) {
		super(uiContext, Text.valueOf("Abweichendes Geschäftsjahr anpassen"));
	}

	@Override
	protected void doExecute(ActionEvent event) {
		try {
			DevelopActionsServlet servlet = ServletAccess.get(DevelopActionsServlet.class);
			List<FinancialAreaTreeDataNode> legalEntities = servlet.readChangedFirstMonthLegalEntityTDNList();
			// With nothing to change, the user gets a notice and no confirmation dialog.
			if (legalEntities.isEmpty()) {
				LNOptionPane.showInformationMessage(getOwner(), getName(),
						TextBlock.valueOf("Es gibt keine Gesellschaften mit geändertem Geschäftsjahr."));
				return;
			}
			StringBuilder message = new StringBuilder("Das Geschäftsjahr folgender Gesellschaften wird angepasst:\n");
			// The LinkedHashMap keeps the listed order; an object ID listed twice keeps its last
			// changed month.
			Map<Long, Integer> firstMonthForLegalEntityOid = new LinkedHashMap<>();
			for (FinancialAreaTreeDataNode legalEntity : legalEntities) {
				// Each entity adds a line such as "Name: erster Monat 1 -> 4" for first month 1
				// changed to 4.
				message.append(legalEntity.getName()).append(": erster Monat ").append(legalEntity.getFirstMonthOfFinancialYear())
						.append(" -> ").append(legalEntity.getChangedFirstMonthOfFinancialYear()).append('\n');
				firstMonthForLegalEntityOid.put(legalEntity.getObjectID(), legalEntity.getChangedFirstMonthOfFinancialYear());
			}
			message.append("Möchten Sie fortfahren?");
			// Only an explicit YES sends the changes; any other answer leaves the server
			// untouched.
			if (LNOptionPane.showOKCancelDialog(getOwner(), getName(), TextBlock.valueOf(message.toString())) == Answer.YES) {
				servlet.createChangedFirstMonths(firstMonthForLegalEntityOid);
			}
		} catch (ServerAccessException e) {
			LNExceptionDialogCreator.newDialog(getUIContext())
					.withTitle(getName())
					.withMessage(LNException.getMessageDataFrom(e))
					.withThrowable(e)
					.show();
		}
	}
}
