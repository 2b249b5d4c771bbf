/*
 * Merges several business units into one target chosen by the user. doExecute shows a merge dialog
 * listing the units and reads back the chosen target and the delete-others flag. It removes the
 * target from its own list copy and sends the target id and the remaining ids in a MergeParameter.
 * The call runs as an abortable server access with a please-wait dialog, and any server error is
 * shown to the user.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.MergeDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * MergeProfitCentersUserAction verschmelzen von Kostenstellen im GUI
 */
public class MergeProfitCentersUserAction extends ClientUserAction {

	/**
	 * Passed to the merge dialog; the flag actually sent to the server is the one read back from
	 * the dialog result.
	 */
	private boolean mergeAndDelete;
	private final List<BusinessUnitTreeDataNode> businessUnits;
	
	public MergeProfitCentersUserAction(UIContext uiContext, boolean mergeAndDelete, List<BusinessUnitTreeDataNode> businessUnits) {
		// The label counts the units, e.g. three units give "3 Kostenstellen verschmelzen".
		super(uiContext, UIText.textDE("%1 Kostenstellen verschmelzen").param("%1", businessUnits.size()).build());
		
		this.mergeAndDelete = mergeAndDelete;
		// Copied because the target is later removed from this list, which leaves the caller's
		// list unchanged.
		this.businessUnits = new ArrayList<>(businessUnits);
	}
	
	@Override
	protected void doExecute(ActionEvent e) {
		
		MergeDialogCreator.Result result = MergeDialogCreator.showDialog(
			getUIContext(), 
			businessUnits, 
			mergeAndDelete, 
			UIText.DE("Kostenstellen verschmelzen"),
			UIText.DE("Alle anderen Kostenstellen löschen"),
			UIText.DE("Bitte wählen Sie die Zielkostenstelle:"),
			UIText.DE("Bitte wählen Sie eine Zielkostenstelle."),
			null,
			false
			);

		if (result.wasDialogCanceled()) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		BusinessUnitTreeDataNode targetNode = (BusinessUnitTreeDataNode) result.getSelectedItem();
		// Checked only with assertions enabled; a null target would fail at
		// targetNode.getObjectID() inside the server call.
		assert targetNode != null;
		boolean deleteOthers = result.isKillOther();
		
		// Leaves only the source units. For example, with units A, B and C and target B, the call
		// sends B as the target and the ids of A and C.
		businessUnits.remove(targetNode);
		try {
			long[] objectIds = businessUnits.stream().mapToLong(IdentifiableView::getObjectID).toArray();
			// The same controller is given to the servlet proxy and to the please-wait helper, so
			// aborting in the dialog can cancel the request.
			SchedulableServletRequestAbortController abortController = new SchedulableServletRequestAbortController(getUIContext());
			ServerAccessRunnable serverCall = () -> {
				AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class, abortController);
				servlet.createMergedBusinessUnits(new MergeParameter(targetNode.getObjectID(), objectIds, deleteOthers, UIText.DE("Kostenstellen verschmelzen")));
			};
			ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(), UIText.DE("Die Kostenstellen werden verschmolzen..."), serverCall, abortController);
		} catch (ServerAccessException error) {
			// Server failures end the action with an error message instead of propagating.
			ServerAccessUIUtil.showErrorMessage(getUIContext(), error);
		}
	}		
}
