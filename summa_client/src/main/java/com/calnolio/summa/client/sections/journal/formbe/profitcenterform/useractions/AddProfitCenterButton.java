/*
 * Toolbar button that lets the user pick profit centers in a chooser dialog and inserts them into
 * the profit center form just after the focused column. The tooltip wording depends on whether the
 * financial area is an accounting area workspace. The button is usable only in edit and design
 * mode while a cell has focus.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterChooserDialogCreator;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

/**
 * Button to add a profit center.
 */
public class AddProfitCenterButton extends AbstractFormButton {

	/** The profit center column form. */
	private ProfitCenterForm profitCenterForm;
	
	/**
	 * Constructor
	 */
	public AddProfitCenterButton(FormViewContext context, ProfitCenterForm profitCenterForm) {
		super(Name.NIL, Symbol.COLUMN_ADD_16, context);
		setToolTipText(context.getFinancialArea().getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE ? 
				UIText.DE("Kostenstelle(n) hinzufügen") : UIText.DE("Konsolidierungseinheit(en) hinzufügen"));
		this.profitCenterForm = profitCenterForm;
	}

	@Override
	protected boolean isUsable(LNTableSelection selection, boolean editMode, boolean designMode) {
		// A focused column from -1 up to getProfitCenterCount()-1 maps to insert positions 0
		// through count. For example, with 3 profit centers, column -1 inserts at the front and
		// column 2 appends at the end.
		return editMode && designMode && selection.getFocusedCell() != null
				&& (selection.getFocusedCell().getColumn() >= -1 && selection.getFocusedCell().getColumn() < profitCenterForm.getProfitCenterCount());
	}
	
	@Override
	protected void actionPerformed(LNTableSelection selection) {
		ProfitCenterChooserDialogCreator.Result result = ProfitCenterChooserDialogCreator.showDialog(this, UIController.getInstance().getCurrentUIContainer().getUIContext(), 
				getContext().getFinancialArea());
		if (!result.wasDialogCanceled()) {
			IdentifiableView[] nodes = result.getSelectedNodes();
			// The +1 puts the new columns after the focused one; this relies on isUsable having
			// checked that a cell has focus.
			int insertLocation = selection.getFocusedCell().getColumn() + 1;
			profitCenterForm.addProfitCenters(nodes, insertLocation);
		}
	}
}
