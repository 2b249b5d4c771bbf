/*
 * User actions that change a profit center form: insert profit centers chosen in a dialog at a
 * column index, remove a set of selected columns, and reorder the columns through a sorting
 * dialog. Each action receives the form in its constructor and changes it only when doExecute
 * runs. The labels of the insert and remove actions depend on whether the financial area is an
 * accounting area workspace.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterChooserDialogCreator;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

/**
 * User actions for profit center forms.
 */
class ProfitCenterFormUserActions extends FormUserActions {

	// *******************************************************************
	// 
	// Table column user actions
	// 
	// *******************************************************************
	
	/**
	 * User action for adding profit centers.
	 */
	public static class AddProfitCenterUserAction extends ClientUserAction {

		private FinancialAreaTreeDataNode financialArea;
		private ProfitCenterForm profitCenterForm;
		/**
		 * Insert position handed to addProfitCenters; ProfitCenterFormActionController creates the
		 * action only for values from 0 to getProfitCenterCount().
		 */
		private int column;

		/**
		 * Constructor
		 */
		AddProfitCenterUserAction(UIContext context, FinancialAreaTreeDataNode financialArea, 
				ProfitCenterForm profitCenterForm, int column) {
			super(context, financialArea.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE ? 
					UIText.DE("Kostenstelle(n) einfügen") : UIText.DE("Konsolidierungseinheit(en) einfügen"), Symbol.PASTE_16);
			this.financialArea = financialArea;
			this.profitCenterForm = profitCenterForm;
			this.column = column;
		}

		protected void doExecute(ActionEvent ev) {
			ProfitCenterChooserDialogCreator.Result result = ProfitCenterChooserDialogCreator.showDialog(getUIContext().getUiContainer(), getUIContext(), financialArea);
			
			// A canceled dialog leaves the form unchanged.
			if (!result.wasDialogCanceled()) {
				
				IdentifiableView[] selectedNodes = result.getSelectedNodes();
				
				profitCenterForm.addProfitCenters(selectedNodes, column);
			}
		}
	}
	
	/**
	 * User action for removing a profit center.
	 */
	public static class RemoveProfitCenterUserAction extends ClientUserAction {

		private ProfitCenterForm profitCenterForm;
		/**
		 * Column indexes chosen by ProfitCenterFormActionController (a Set<Integer> of profit
		 * center columns), passed unchanged to removeProfitCenter.
		 */
		private Set profitCenters;
		
		/**
		 * Constructor
		 */
		RemoveProfitCenterUserAction(UIContext context, FinancialAreaTreeDataNode financialArea, ProfitCenterForm profitCenterForm, Set profitCenters) {
			// One column gives the singular label; otherwise %1 is replaced by the set size. For
			// example, three columns in an accounting area workspace give "3 Kostenstellen
			// entfernen".
			super(context, profitCenters.size() == 1 ? (financialArea.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE ? 
					UIText.DE("Kostenstelle entfernen") : UIText.DE("Konsolidierungseinheit entfernen")) :
						UIText.iif(financialArea.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE)
						.thenDE("%1 Kostenstellen entfernen").otherwise("%1 Konsolidierungseinheiten entfernen")
						.param("%1", profitCenters.size()).build(), 
						Symbol.DELETE_16);
			this.profitCenterForm = profitCenterForm;
			this.profitCenters = profitCenters;
		}
		
		protected void doExecute(ActionEvent ev) {
			profitCenterForm.removeProfitCenter(profitCenters);
		}
	}
	
	public static class ChangeProfitCenterOrderUserAction extends ClientUserAction {

		private ProfitCenterForm profitCenterForm;
		
		/**
		 * Constructor
		 */
		ChangeProfitCenterOrderUserAction(UIContext context, ProfitCenterForm profitCenterForm) {
			super(context, UIText.DE("Reihenfolge festlegen"), Symbol.SORT_16);
			this.profitCenterForm = profitCenterForm;
		}
		
		protected void doExecute(ActionEvent ev) {
			List profitCenters = new ArrayList();
			// Collects the elements in their current column order, which is the starting order
			// shown in the sorting dialog.
			for (int i = 0; i < profitCenterForm.getProfitCenterCount(); i++) {
				profitCenters.add(ConsolidatableElementClientUtil.getConsolidatableElement(profitCenterForm.getProfitCenter(i)));
			}
			
			ResultMap map = new SortingDialogCreator.Builder().setUiContext(getUIContext())
					.setAlwaysAlphabeticallySortingAvailable(false).setElements(profitCenters).show();
			if (map.wasDialogCanceled()) {
				return;
			}
			
			// The dialog returns the new order under "sortedChildren"; only object ids are passed
			// on, because reorderColumns expects ids, and each entry must be a
			// ConsolidatableElementTreeDataNode for the cast to succeed.
			List sortedProfitCenters = (List) map.get("sortedChildren");
			List sortedProfitCenterIds = new ArrayList();
			for (int i = 0; i < sortedProfitCenters.size(); i++) {
				sortedProfitCenterIds.add(Long.valueOf(((ConsolidatableElementTreeDataNode) sortedProfitCenters.get(i)).getObjectID()));
			}
			
			profitCenterForm.reorderColumns(sortedProfitCenterIds);
		}
		
	}

}
