/*
 * Holds a balance-sheet block of a period form: one balance account row, then the contra account
 * rows, then a sum row over them, all built from BalancePeriodFormBlockData. Every structural
 * change edits the data object first. rebuildRows then recreates all row objects, and the form is
 * told through blockStructureChanged. The balance row gets the same list of contra rows that the
 * sum row iterates, so its planned balance follows them. The add and remove buttons and the action
 * controller send user edits into addContraAccountRows and removeContraAccountRow.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.balance;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSubTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSumRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.BalancePeriodFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIName;

public class BalancePeriodFormBlock extends AbstractPeriodFormBlock {
	private BalancePeriodFormBlockData data;
	/**
	 * Display rows in this order: subtitle, balance row, blank subtitle, movements subtitle,
	 * contra rows, sum row. The list is raw, so getRow casts each entry.
	 */
	private List rows = new ArrayList();
	private BalancePeriodFormBlockActionController actionController;

	public BalancePeriodFormBlock(PeriodForm form, PeriodFormViewContext context,
			BalancePeriodFormBlockData data) {
		super(form, context);
		this.data = data;
		actionController = new BalancePeriodFormBlockActionController(context);
		rebuildRows();
	}

	@Override
	public FormBlockData getData() {
		return data;
	}

	@Override
	public String getTitle() {
		return data.getTitle();
	}

	@Override
	public boolean setTitle(String title) {
		return data.setTitle(title);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public PeriodFormBlockRow getRow(int index) {
		return (PeriodFormBlockRow) rows.get(index);
	}

	@Override
	public void updateFormButtonBarHandler(FormButtonBarHandler formButtonBarHandler) {
		// Both buttons join the group keyed by "rowModifierBlock", and their isUsable checks
		// decide on which rows they apply.
		ToolBarGroup toolBarGroup = formButtonBarHandler.getOrCreateToolBarGroup("rowModifierBlock", true, true);

		toolBarGroup.add(new AddContraAccountRowButton(getPeriodFormContext(), getForm()));
		toolBarGroup.add(new RemoveContraAccountRowButton(getPeriodFormContext(), getForm()));
	}

	@Override
	public FormBlockActionController getActionController() {
		return actionController;
	}

	/**
	 * Inserts a set of new contra account rows after the given row
	 * @param row the given row after which the new row is to be inserted
	 * @param views the array of identifiable views to be assigned to the inserted rows
	 */
	void addContraAccountRows(BalancePeriodFormContraAccountRow row, IdentifiableView[] views) {
		// The position is looked up by row data rather than by row object, because rebuildRows
		// replaces the row objects on every change while the data entries stay.
		int rowIndex = data.indexOfContraAccount(row.getRowData());
		if (views != null) {
			int i = 0;
			boolean addRows = false;
			int index;
			// The type of the first view decides which kind of assigned view getIdentifiableView
			// checks when the code tests whether a following row is free.
			boolean consolidatable = views.length > 0 && views[0] instanceof ConsolidatableElementTreeDataNode;
			// Set existing data rows using the given objects  
			for (i = 0; i < views.length; i++) {
				index = rowIndex + 1 + i;
				if (!addRows && data.getContraAccountRowCount() > index && data.getContraAccountRow(index).
						getIdentifiableView(consolidatable) == null) {
					// Data row is free, set values
					data.getContraAccountRow(index).setIdentifiableView(views[i]);
					// Reused rows lose their old legal entity partner, while inserted rows only
					// receive the view.
					data.getContraAccountRow(index).setLegalEntityPartner(null);
				} else {
					// Data row is used. Following rows must be inserted instead of set!
					addRows = true;
					data.addContraAccountRow(index).setIdentifiableView(views[i]);
				}
			}
		} else {
			// Without views, a single empty contra row is inserted after the target, preset with a
			// profit center the user is permitted for in the form's financial area.
			data.addContraAccountRow(rowIndex + 1).setProfitCenter(
					FormBEPermissionUtil.findPermittedProfitCenter(
							getForm().getFormContext().getFinancialArea()));
		}
		// The rows are rebuilt and the form is notified even for an empty views array, which adds
		// nothing.
		rebuildRows();
		getForm().blockStructureChanged();
	}

	/**
	 * Removes the given row from this block
	 */
	void removeContraAccountRow(BalancePeriodFormContraAccountRow row) {
		data.removeContraAccountRow(data.indexOfContraAccount(row.getRowData()));
		rebuildRows();
		getForm().blockStructureChanged();
	}

	/**
	 * Returns the number of contra account rows in this block
	 */
	int getContraAccountRowCount() {
		return data.getContraAccountRowCount();
	}

	/**
	 * Assembles the actual rows of this block from the rows saved in the block data
	 */
	private void rebuildRows() {
		rows.clear();
		rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Saldo Bilanzkonto")));
		BalancePeriodFormBalanceAccountRow balanceRow = new BalancePeriodFormBalanceAccountRow(
				data.getBalanceAccountRowData(), getViewContext());
		rows.add(balanceRow);
		rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));
		rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Zu- und Abg\u00e4nge")));
		List contraAccountRows = new ArrayList();
		for (int i = 0; i < data.getContraAccountRowCount(); i++) {
			contraAccountRows.add(new BalancePeriodFormContraAccountRow(data
					.getContraAccountRow(i), getViewContext()));
		}
		rows.addAll(contraAccountRows);
		// This is the same list instance the sum row iterates, so the balance row and the sum row
		// see identical contra rows.
		balanceRow.setContraAccountRowList(contraAccountRows);
		rows.add(new PeriodFormBlockSumRow(new FormBlockRow.CollectionIterator(
				contraAccountRows)));
	}

	/**
	 * Inserts a set of new contra account rows after the given row.
	 */
	private static class AddContraAccountRowButton extends
			AbstractFormBlockButton.AddRowButton {
		AddContraAccountRowButton(FormViewContext viewContext, AbstractBlockForm form) {
			super(viewContext, form);
		}

		@Override
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean cellEditable, boolean wholeRowEditable) {
			// Offered only on contra account rows whose cell and whole row are editable.
			return cellEditable && wholeRowEditable && row instanceof BalancePeriodFormContraAccountRow;
		}
	}

	/**
	 * Removes the clicked row.
	 */
	private static class RemoveContraAccountRowButton extends
			AbstractFormBlockButton.RemoveRowButton {
		RemoveContraAccountRowButton(FormViewContext viewContext, AbstractBlockForm form) {
			super(viewContext, form);
		}

		@Override
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean cellEditable, boolean wholeRowEditable) {
			// Also needs more than one contra row, so the last contra row can never be removed.
			// The block cast assumes the button is used only on a BalancePeriodFormBlock.
			return cellEditable && wholeRowEditable && row instanceof BalancePeriodFormContraAccountRow
					&& ((BalancePeriodFormBlock) block).getContraAccountRowCount() > 1;
		}
	}
}
