/*
 * Supplies the table behaviour of a cell that shows the absolute difference between two period
 * columns of a block row: the post column's value minus the pre column's value. Each method casts
 * the cell's column to PeriodFormDiffAbsColumn, stores this cell's parameter on the value context,
 * and then reads both sides through the row's aggregator. Editing works in reverse: the entered
 * difference is added to the pre value, the sum is written into the post column, and the form is
 * told that block data changed.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormDiffAbsColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

// Absolute Differenz
class PeriodFormDiffAbsCell extends BasePeriodFormCellMetaData {

	/**
	 * Stored on the value context before every aggregator read or write, so each lookup is made
	 * for this cell's parameter.
	 */
	private PeriodFormParameter parameter;

	public PeriodFormDiffAbsCell(PeriodFormBlockRow blockRow, PeriodFormViewContext viewContext, PeriodFormBlock block, PeriodFormParameter parameter) {
		super(blockRow, viewContext, block);

		this.parameter = parameter;
	}

	// Cell Type

	public LNTableCellType getCellType(Cell cell) {
		return LNTableCellType.DOUBLE_CELL_TYPE;
	}

	// Format

	public CellFormat getFormat(Cell cell, FormValueContext context) {
		PeriodFormDiffAbsColumn column = (PeriodFormDiffAbsColumn) cell.getColumn();

		((FormClientValueContext)context).setParameter(parameter);

		FormValue preValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPreColumn().getTimeLevelPeriod(), column.getPreColumn().getPeriodType());
		FormValue postValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPostColumn().getTimeLevelPeriod(), column.getPostColumn().getPeriodType());

		// A side that is null does not count as invalid; only a present, invalid value on either
		// side gives the invalid foreground.
		if ((preValue != null && preValue.isInvalid()) || (postValue != null && postValue.isInvalid())) {
			return new CellFormat(CellFormat.NOT_SET_ALIGNMENT, CellFormat.FOREGROUND_INVALID);
		} else {
			return CellFormat.DEFAULT;
		}
	}

	// Editor

	public Editor getEditor(Cell cell) {
		PeriodFormDiffAbsColumn column = (PeriodFormDiffAbsColumn) cell.getColumn();
		// The editor is looked up by whether the post column holds actual values. A fresh
		// ValueEditor(false) is offered only when that editor is a non-percentage ValueEditor;
		// otherwise no editor is returned.
		Editor editor = blockRow.getPeriodColumnEditor(column.getPostColumn().getPeriodType() == PeriodFormViewContext.PERIOD_TYPE_ACTUAL);
		if (editor instanceof ValueEditor && !((ValueEditor) editor).isPercentage()) {
			return new ValueEditor(false);
		} else {
			return null;
		}
	}

	// Value

	public Object getValue(Cell cell, FormValueContext context) {
		PeriodFormDiffAbsColumn column = (PeriodFormDiffAbsColumn) cell.getColumn();

		((FormClientValueContext)context).setParameter(parameter);

		FormValue preValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPreColumn().getTimeLevelPeriod(), column.getPreColumn().getPeriodType());
		FormValue postValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPostColumn().getTimeLevelPeriod(), column.getPostColumn().getPeriodType());

		// Both sides must be present, or the cell shows nothing. For example, pre 100 and post 130
		// give sub = 30, which is then formatted with the view's digit type and decimal digits.
		if (postValue != null && preValue != null) {
			FormValue value = postValue.sub(preValue);
			return PeriodFormCalculator.getFormattedNumber(value, viewContext.getDigitType(), viewContext.getDecimalDigits(), false);
		} else {
			return null;
		}
	}

	public boolean setValue(Cell cell, FormValueContext context, Object value) {
		PeriodFormDiffAbsColumn column = (PeriodFormDiffAbsColumn) cell.getColumn();

		((FormClientValueContext)context).setParameter(parameter);

		FormValue preValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPreColumn().getTimeLevelPeriod(), column.getPreColumn().getPeriodType());

		// A missing or undefined pre value leaves nothing to add to, so the input is rejected
		// without touching the aggregator.
		if (preValue != null && !preValue.isUndefined()) {
			double valueD = PeriodFormCalculator.getValue(value, viewContext.getDigitType());

			// The aggregator is given the post value to store: with pre 100 and an entered 30, 130
			// is written, and getValue then shows 130 - 100 = 30 again.
			valueD = preValue.getValue() + valueD;

			boolean dataChanged = blockRow.getAggregator().setValue((FormClientValueContext)context, column.getPostColumn().getTimeLevelPeriod(), column.getPostColumn().getPeriodType(), valueD);
			// The form is notified only when the aggregator reports an actual change.
			if (dataChanged) {
				block.getForm().blockDataChanged();
			}

			return dataChanged;
		} else {
			return false;
		}
	}

}
