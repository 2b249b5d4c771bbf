/*
 * Builds a tax form block from TaxPeriodFormBlockData in three sections: the loss carry-forward,
 * the tax base and the tax expense. rebuildRows turns the data lists into row objects and links
 * them by handing shared row lists to the calculated rows. Every structural edit (inserting or
 * removing earnings or adjustment rows) first changes blockData, then calls rebuildRows, then
 * getForm().blockStructureChanged(). The toolbar buttons reach those edits through package-private
 * methods, and the accumulated-deficit editor in the panel reads and writes blockData directly.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockPanel;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.calculation.FormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSubTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxPeriodFormBlockData;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

public class TaxPeriodFormBlock extends AbstractPeriodFormBlock {

	private TaxPeriodFormBlockData blockData;
	/**
	 * Cleared and refilled on every rebuild, so row indices and row objects are valid only until
	 * the next structural change.
	 */
	private List<AbstractPeriodFormBlockRow> rows = new ArrayList<AbstractPeriodFormBlockRow>();
	private TaxPeriodFormBlockActionController actionController;

	public TaxPeriodFormBlock(PeriodForm form, PeriodFormViewContext viewContext, TaxPeriodFormBlockData blockData) {
		super(form, viewContext);
		this.blockData = blockData;

		this.actionController = new TaxPeriodFormBlockActionController(viewContext);

		// Rows must exist before the form asks for getRowCount or getRow.
		rebuildRows();
	}

	@Override
	public FormBlockData getData() {
		return blockData;
	}

	@Override
	public String getTitle() {
		return blockData.getTitle();
	}

	@Override
	public boolean setTitle(String title) {
		return blockData.setTitle(title);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public PeriodFormBlockRow getRow(int rowNr) {
		return rows.get(rowNr);
	}

	@Override
	public void updateFormButtonBarHandler(FormButtonBarHandler formButtonBarHandler) {
		// Add and remove go into one group; refresh goes into a separate one.
		ToolBarGroup group = formButtonBarHandler.getOrCreateToolBarGroup("rowModifierBlock", true, true);
		group.add(new AddAdjustmentRowButton(getPeriodFormContext(), getForm()));
		group.add(new RemoveAdjustmentRowButton(getPeriodFormContext(), getForm()));
		
		group = formButtonBarHandler.getOrCreateToolBarGroup("refreshButtonBlock", false, true);
		group.add(new RefreshButton(getPeriodFormContext(), getForm()));
	}

	@Override
	public void initFormPanel(FormBlockPanel formBlockPanel) {
		// The caption sits in column 0 and the accumulated-deficit editor in column 1, both on
		// panel row 1.
		formBlockPanel.addComponent(0, 1, LNLabel.createCaption((Data) UIText.DE("Verlustvortrag:")), FormAlignment.LABEL_WEST);
		formBlockPanel.addEditor(1, 1, new ValueEditor(false), accumulatedDeficitHandler, FormAlignment.WEST);
	}

	@Override
	public FormBlockActionController getActionController() {
		return actionController;
	}

	/**
	 * Inserts new earnings rows directly after rowData. With no views it adds one row and gives it
	 * a permitted profit center; otherwise it adds one row for each view.
	 */
	void insertEarningsBeforeTaxRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData, IdentifiableView[] identifiableViews) {
		if (identifiableViews == null) {
			int index = blockData.indexOfEarningsBeforeTaxRow(rowData);
			blockData.addEarningsBeforeTaxRow(index + 1).setProfitCenter(
					FormBEPermissionUtil.findPermittedProfitCenter(getPeriodFormContext().getFinancialArea()));
		} else {
			int index = blockData.indexOfEarningsBeforeTaxRow(rowData) + 1;
			// Each insert goes at the same index, so walking the views backwards keeps their
			// order. For views A, B, C at index 3: C goes to 3, then B to 3 (C moves to 4), then A
			// to 3, giving A, B, C at 3 to 5.
			for (int i = identifiableViews.length - 1; i >= 0; --i) {
				AbstractPeriodFormBlockData.DefaultLongRowData data = blockData.addEarningsBeforeTaxRow(index);
				data.setIdentifiableView(identifiableViews[i].strip());
			}
		}

		rebuildRows();
		getForm().blockStructureChanged();
	}

	void removeEarningsBeforeTaxRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
		int index = blockData.indexOfEarningsBeforeTaxRow(rowData);
		blockData.removeEarningsBeforeTaxRow(index);

		rebuildRows();
		getForm().blockStructureChanged();
	}
	
	/**
	 * At least one earnings row must always remain.
	 */
	boolean canRemoveEarningsBeforeTaxRow() {
		return blockData.getEarningsBeforeTaxRowCount() > 1;
	}
	
	/**
	 * A row that is not in the accumulated-deficit list is taken to be a tax adjustment row, and
	 * the new empty row is added after it in whichever list it belongs to.
	 */
	void addAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
		int index = blockData.indexOfAccumulatedDeficitAdjustmentRow(rowData);
		
		if (index == -1) {
			index = blockData.indexOfTaxAdjustmentRow(rowData);
			blockData.addTaxAdjustmentRow(index + 1);
		} else {
			blockData.addAccumulatedDeficitAdjustmentRow(index + 1);
		}
		
		rebuildRows();
		getForm().blockStructureChanged();
	}
	
	/**
	 * Each adjustment list keeps at least one row; the count checked depends on which list holds
	 * rowData.
	 */
	boolean canRemoveAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
		int index = blockData.indexOfAccumulatedDeficitAdjustmentRow(rowData);
		if (index != -1)
			return blockData.getAccumulatedDeficitAdjustmentRowCount() > 1;
		else
			return blockData.getTaxAdjustmentRowCount() > 1;
	}	

	/**
	 * Uses the same list lookup as addAdjustmentRow, so rowData must belong to one of the two
	 * adjustment lists.
	 */
	void removeAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
		int index = blockData.indexOfAccumulatedDeficitAdjustmentRow(rowData);
		
		if (index == -1) {
			index = blockData.indexOfTaxAdjustmentRow(rowData);
			blockData.removeTaxAdjustmentRow(index);
		} else {
			blockData.removeAccumulatedDeficitAdjustmentRow(index);
		}
		
		rebuildRows();
		getForm().blockStructureChanged();
	}	
	

	/**
	 * reset the values in the earnings rows
	 */
	@Override
	public void refreshValues() {
		// Only earnings rows that have a value holder are cleared; other rows and the adjustment
		// lists keep their values.
		for (int i = 0; i < blockData.getEarningsBeforeTaxRowCount(); ++i) {
			AbstractPeriodFormBlockData.DefaultLongRowData rowData = blockData.getEarningsBeforeTaxRow(i);
			if (rowData.getValueHolder() != null)
				rowData.clearValues();
		}
	}
	
	/**
	 * Wires the calculated rows through lists. carryOverRows (start, deficit adjustments, increase
	 * by loss, consumption) feeds the end row. lossCarryRows (start and deficit adjustments only)
	 * feeds both deficit-offset rows. The start row is handed the end row.
	 */
	private void rebuildRows() {
		rows.clear();
		List<PeriodFormBlockRow> carryOverRows = new ArrayList<PeriodFormBlockRow>();
		List<PeriodFormBlockRow> lossCarryRows = new ArrayList<PeriodFormBlockRow>();

		rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Verlustvortrag")));
		TaxPeriodFormStartRow startRow = new TaxPeriodFormStartRow(blockData);
		rows.add(startRow);
		carryOverRows.add(startRow);
		lossCarryRows.add(startRow);
		
		for (int i = 0; i < blockData.getAccumulatedDeficitAdjustmentRowCount(); ++i) {
			AbstractPeriodFormBlockData.DefaultLongRowData rowData = blockData.getAccumulatedDeficitAdjustmentRow(i);
			TaxPeriodFormAdjustmentRow adjustmentRow = new TaxPeriodFormAdjustmentRow(rowData);
			carryOverRows.add(adjustmentRow);
			rows.add(adjustmentRow);
			lossCarryRows.add(adjustmentRow);
		}
		
		TaxPeriodFormIncreaseByLossRow increaseByLossRow = new TaxPeriodFormIncreaseByLossRow(blockData);
		carryOverRows.add(increaseByLossRow);
		rows.add(increaseByLossRow);
		
		// The consumption row in the loss section. Its earnings list is set further down, once the
		// earnings rows exist.
		TaxPeriodFormAccountableDeficitRow accountableDeficiteRow = 
				new TaxPeriodFormAccountableDeficitRow(lossCarryRows,
				UIName.DE("Verbrauch durch die Anrechnung des Verlustvortrags"));
		carryOverRows.add(accountableDeficiteRow);
		rows.add(accountableDeficiteRow);
		
		TaxPeriodFormEndRow endRow = new TaxPeriodFormEndRow(carryOverRows);
		startRow.setPreviousRow(endRow);
		rows.add(endRow);
		rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));

		List<AbstractPeriodFormBlockRow> preTaxRows = new ArrayList<AbstractPeriodFormBlockRow>();
		List<PeriodFormBlockRow> accountableRows = new ArrayList<PeriodFormBlockRow>();
		rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Bemessungsgrundlage")));
		
		
		for (int i = 0; i < blockData.getEarningsBeforeTaxRowCount(); ++i) {
			AbstractPeriodFormBlockData.DefaultLongRowData rowData = blockData.getEarningsBeforeTaxRow(i);
			TaxPeriodFormEarningsBeforeTaxRow row = new TaxPeriodFormEarningsBeforeTaxRow(rowData, getViewContext());
			accountableRows.add(row);
			preTaxRows.add(row);
			rows.add(row);
		}
		// This accountableRows list is shared by both deficit-offset rows, so both compute from
		// the same earnings.
		accountableDeficiteRow.setEarningsBeforeTaxRows(accountableRows);
		
		// A second instance with the same inputs is placed in the tax-base section. Being in
		// preTaxRows, its negative offset lowers the base.
		TaxPeriodFormAccountableDeficitRow accountableDeficitRow = 
				new TaxPeriodFormAccountableDeficitRow(lossCarryRows,
				UIName.DE("anrechenbarer Verlustvortrag")) ;
		accountableDeficitRow.setEarningsBeforeTaxRows(accountableRows);
		preTaxRows.add(accountableDeficitRow);
		rows.add(accountableDeficitRow);

		// The base row sums the earnings rows and the offset, floored at zero; the calculated tax
		// row reads this base.
		TaxPeriodFormBaseForTaxRow baseRow = new TaxPeriodFormBaseForTaxRow(preTaxRows);
		rows.add(baseRow);

		rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));

		List<AbstractPeriodFormBlockRow> taxRows = new ArrayList<AbstractPeriodFormBlockRow>();
		rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Steueraufwand")));
		
		TaxPeriodFormPercentageRow percentageRow = new TaxPeriodFormPercentageRow(blockData.getTaxData());
		rows.add(percentageRow);
		
		TaxPeriodFormCalculatedTaxRow calculatedTaxRow = new TaxPeriodFormCalculatedTaxRow(
				blockData.getTaxData(), baseRow);
		taxRows.add(calculatedTaxRow);
		rows.add(calculatedTaxRow);
		
		for (int i = 0; i < blockData.getTaxAdjustmentRowCount(); ++i) {
			AbstractPeriodFormBlockData.DefaultLongRowData rowData = blockData.getTaxAdjustmentRow(i);
			TaxPeriodFormAdjustmentRow row = new TaxPeriodFormAdjustmentRow(rowData);
			taxRows.add(row);
			rows.add(row);
		}
		
		// The final tax row gets the calculated tax row and every tax adjustment row, in that
		// order.
		TaxPeriodFormFinalTaxRow taxRow = new TaxPeriodFormFinalTaxRow(taxRows, blockData.getTaxData());
		rows.add(taxRow);
	}
	
	private static class AddAdjustmentRowButton extends AbstractFormBlockButton.AddRowButton {

		AddAdjustmentRowButton(FormViewContext formViewContext, AbstractBlockForm formPanel) {
			super(formViewContext, formPanel);
		}

		@Override
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean canEdit, boolean canInsert) {
			// Adding is offered only on adjustment or earnings rows, and only when editing and
			// inserting are both allowed.
			return canEdit && canInsert && (row instanceof TaxPeriodFormAdjustmentRow
					|| row instanceof TaxPeriodFormEarningsBeforeTaxRow);
		}

	}

	private static class RemoveAdjustmentRowButton extends AbstractFormBlockButton.RemoveRowButton {

		RemoveAdjustmentRowButton(FormViewContext formViewContext, AbstractBlockForm formPanel) {
			super(formViewContext, formPanel);
		}

		@Override
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean canEdit, boolean canDelete) {
			if (!canEdit || !canDelete)
				return false;
			
			// For adjustment rows the block checks the row count of the list that holds the row;
			// for earnings rows it keeps at least one.
			if (row instanceof TaxPeriodFormAdjustmentRow) {
				AbstractPeriodFormBlockData.DefaultLongRowData rowData = ((TaxPeriodFormAdjustmentRow) row).getRowData();
				return ((TaxPeriodFormBlock) block).canRemoveAdjustmentRow(rowData);
			} else {
				return row instanceof TaxPeriodFormEarningsBeforeTaxRow &&
						((TaxPeriodFormBlock) block).canRemoveEarningsBeforeTaxRow();
			}
		}
	}

	/**
	 * An inner class rather than static, because actionPerformed needs the enclosing block.
	 */
	class RefreshButton extends AbstractFormBlockButton {

		RefreshButton(FormViewContext formViewContext, AbstractBlockForm formPanel) {
			super((Data) Name.NIL, Symbol.REFRESH_16, formViewContext, formPanel);
		}

		@Override
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean hasPeriod,
				boolean canRefresh) {
			return canRefresh;
		}

		@Override
		protected void actionPerformed(FormBlock block, FormBlockRow row, Column column) {
			// Clears the fetched earnings values, then signals a data change so that dependent
			// rows are recalculated.
			TaxPeriodFormBlock.this.refreshValues();
			TaxPeriodFormBlock.this.getForm().blockDataChanged();
		}
	}

	private Editor.Handler accumulatedDeficitHandler = new Editor.AbstractHandler() {

		// Holds the last object returned by getSelection, so setSelection can tell when the editor
		// gives back the same unchanged object.
		private FormattedNumber formattedNumber = null;

		@Override
		public Object getSelection() {
			// Rebuilt on every call from the stored long, using the transaction currency's decimal
			// digits, and formatted with the view's digit type and decimals.
			formattedNumber = FormCalculator.getFormattedNumber(
					new FormValue(blockData.getAccumulatedDeficit(),
							getPeriodFormContext().getTransactionCurrency().getDecimalDigits(), false, true),
					getPeriodFormContext().getDigitType(), getViewContext().getDecimalDigits(), false);
			return formattedNumber;
		}

		@Override
		public void setSelection(Object selection) {
			// Compares by identity: the editor returning the object it was given means no edit
			// took place.
			if (selection == formattedNumber)
				return;

			formattedNumber = (FormattedNumber) selection;
			FormValue formValue = new FormValue(FormCalculator.getValue(formattedNumber,
					getPeriodFormContext().getDigitType()), formattedNumber.getDecimals(), false, true);
			// Stored as a long in minor units of the transaction currency, as getSelection reads it:
			// 1234.56 with 2 currency decimals becomes 123456. The form is notified and an event is
			// fired only if the stored value actually changed.
			if (blockData.setAccumulatedDeficit(Math.round(formValue.getValue()
					* Math.pow(10.0, getPeriodFormContext().getTransactionCurrency().getDecimalDigits())))) {
				// the deficit has changed
				getForm().blockDataChanged();
				// Only reached when the stored value changed, after the form has been notified.
				fireSelectionModelEvent(this, null, formattedNumber);
			}
		}
	};

}
