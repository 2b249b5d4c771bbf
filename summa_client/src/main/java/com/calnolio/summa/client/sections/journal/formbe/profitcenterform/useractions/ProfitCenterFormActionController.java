/*
 * Builds the context-menu actions for a profit center form table. Outside edit mode
 * getUserActionList returns an empty list. In design mode it first offers add, remove and reorder
 * actions, then the inherited change actions, and for cells in a profit center column whose row
 * allows tooltips, comment actions for that profit center. Each create method returns null when
 * its action does not apply to the current cell or selection. Single-click interaction is switched
 * off, and userInteracted does nothing.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.useractions;

import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.BlockFormActionController;
import com.calnolio.summa.client.sections.journal.formbe.gui.ProfitCenterFormTooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

/**
 * Controller for user actions on a profit center form.
 */
public class ProfitCenterFormActionController extends BlockFormActionController {
	
	/** The profit center form. */
	private ProfitCenterForm profitCenterForm;
	
	/**
	 * Constructor
	 */
	public ProfitCenterFormActionController(FormViewContext context, ProfitCenterForm form) {
		super(context, form);

		this.profitCenterForm = form;
	}

	@Override
	public UserActionList getUserActionList(LNTableContext context, FormValueContext valueContext) {
		UserActionList list = new UserActionList();
		int row = context.getInteractedCell().getRow();
		int column = context.getInteractedCell().getColumn();
		// The column is resolved before the mode check, and the cast requires every form column to
		// be a ProfitCenterFormColumn.
		ProfitCenterFormColumn formColumn = (ProfitCenterFormColumn) profitCenterForm.getColumn(column);
		
		if (!viewContext.isEditMode()) {
			return list;
		}
		
		if (viewContext.isDesignMode()) {
			list.add(createAddProfitCenterAction(context));
			list.add(createRemoveProfitCenterAction(context));
			list.add(createChangeOrderAction(context));
		}
		
		// Change actions from BlockFormActionController are added in every edit mode, whether or
		// not design mode is on.
		fillWithChangeUserActions(context, valueContext, list);
		
		// add tooltip popup actions to profit center columns
		if (viewContext.isEditMode() && formColumn instanceof ProfitCenterFormProfitCenterColumn) {
			ProfitCenterFormBlockRow formRow = (ProfitCenterFormBlockRow) profitCenterForm.getBlockRow(row);
			// getBlockRow can return null, for example for a row that is not a block row, and then
			// no comment actions are added.
			if (formRow != null && formRow.isTooltipEnabled()) {
				ConsolidatableElementTreeDataNode profitCenter =
						((ProfitCenterFormProfitCenterColumn) formColumn).getProfitCenter();
				addTooltipActions(list, formRow, profitCenterForm, profitCenter);
			}
		}
		
		return list;
	}
	

	@Override
	public boolean isSingleClickInteractable(int row, int column, FormValueContext valueContext) {
		return false;
	}

	@Override
	public void userInteracted(LNTableUserInteractionEvent ev, FormValueContext valueContext) {
		
	}
	
	/**
	 * @return a new AddProfitCenterUserAction.
	 */
	private UserAction createAddProfitCenterAction(LNTableContext context) {
		if (!context.isUsable()) {
			return null;
		}

		int firstColumnIndex = context.getInteractedCell().getColumn();
		// Same mapping as AddProfitCenterButton: the new columns go after the clicked column, so
		// clicking column -1 inserts at position 0.
		int insertLocation = firstColumnIndex + 1;
		// An insert position outside 0 to getProfitCenterCount() would not point at a valid column
		// slot, so the add action is left out.
		if (insertLocation < 0 || insertLocation > profitCenterForm.getProfitCenterCount()) {
			return null;
		}
		return new ProfitCenterFormUserActions.AddProfitCenterUserAction(viewContext.getDetailPanelContext(),
				viewContext.getFinancialArea(), profitCenterForm, insertLocation);
	}
	
	/**
	 * Adds a set of tooltip actions for adding, editing and deleting tooltips.
	 */
	private void addTooltipActions(UserActionList list, ProfitCenterFormBlockRow formRow, ProfitCenterForm form, ConsolidatableElementTreeDataNode profitCenter) {
		
		// One context per profit center, so comments are stored and read per row and profit center
		// column.
		ProfitCenterFormTooltipContext context = new ProfitCenterFormTooltipContext(profitCenter);
		UserAction addAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), 
				UIName.DE("Kommentar anlegen"), formRow, form, context,
				FormUserActions.TooltipUserAction.UserActionType.ADD, Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_ADD_16));
		UserAction changeAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), 
				UIName.DE("Kommentar bearbeiten"), formRow, form, context,
				FormUserActions.TooltipUserAction.UserActionType.CHANGE, Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16));
		UserAction removeAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), 
				UIName.DE("Kommentar löschen"), formRow, form, context,
				FormUserActions.TooltipUserAction.UserActionType.REMOVE, Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16));

		// The separator keeps the comment actions apart from the column and change actions above
		// them.
		list.addSeparator();
		
		// If the cell has no comment yet, only "create" is offered; otherwise only "edit" and
		// "delete", so all three actions are never shown together.
		if (formRow.getTooltip(context) == null) {
			list.add(addAction);
		} else {
			list.add(changeAction);
			list.add(removeAction);
		}
	}
	
	/**
	 * @return a "remove profit center(s)" user action
	 */
	private UserAction createRemoveProfitCenterAction(LNTableContext context) {
		if (!context.isUsable() || context.getSelection() == null) {
			return null;
		}
		// The filter keeps only profit center columns, so selected label or other columns are
		// never passed on for removal.
		Set<Integer> columnSet = FormUserActions.getSelectedColumns(context.getSelection(), profitCenterForm, new FormUserActions.ColumnFilter() {
			@Override
			public boolean addColumn(Column column) {
				return column instanceof ProfitCenterFormProfitCenterColumn;
			}
		});
		
		// No action is offered when the selection holds no profit center column.
		if (columnSet.isEmpty()) {
			return null;
		}
		
		return new ProfitCenterFormUserActions.RemoveProfitCenterUserAction(viewContext.getDetailPanelContext(), 
				viewContext.getFinancialArea(), profitCenterForm, columnSet);
	}
	
	private UserAction createChangeOrderAction(LNTableContext context) {
		if (!context.isUsable()) {
			return null;
		}
		// Reordering needs at least two profit centers, so with zero or one the action is left
		// out.
		if (profitCenterForm.getProfitCenterCount() <= 1) {
			return null;
		}
		return new ProfitCenterFormUserActions.ChangeProfitCenterOrderUserAction(viewContext.getDetailPanelContext(), profitCenterForm);
	}
}
