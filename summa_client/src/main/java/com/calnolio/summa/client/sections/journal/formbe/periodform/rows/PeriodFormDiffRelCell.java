/*
 * Supplies the table behaviour of a cell that shows the relative change between two period columns
 * of a block row, (post - pre) / pre. Each method casts the cell's column to
 * PeriodFormDiffRelColumn, stores this cell's parameter on the value context, and reads both sides
 * through the row's aggregator. Editing inverts the ratio: the entered change is applied to the
 * pre value, the result is written into the post column, and the form is notified when data
 * changed.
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
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormDiffRelColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

// Relative Differenz
class PeriodFormDiffRelCell extends BasePeriodFormCellMetaData {

	/**
	 * Set on the value context before every aggregator access, so both reads and the write use
	 * this cell's parameter.
	 */
	private PeriodFormParameter parameter;

	public PeriodFormDiffRelCell(PeriodFormBlockRow blockRow, PeriodFormViewContext viewContext, PeriodFormBlock block, PeriodFormParameter parameter) {
		super(blockRow, viewContext, block);

		this.parameter = parameter;
	}

	// Cell Type

	public LNTableCellType getCellType(Cell cell) {
		return LNTableCellType.DOUBLE_CELL_TYPE;
	}

	// Format

	public CellFormat getFormat(Cell cell, FormValueContext context) {
		PeriodFormDiffRelColumn column = (PeriodFormDiffRelColumn) cell.getColumn();

		((FormClientValueContext)context).setParameter(parameter);

		FormValue preValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPreColumn().getTimeLevelPeriod(), column.getPreColumn().getPeriodType());
		FormValue postValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPostColumn().getTimeLevelPeriod(), column.getPostColumn().getPeriodType());

		// A null side never counts as invalid; only a present, invalid value on either side sets
		// the invalid foreground.
		if ((preValue != null && preValue.isInvalid()) || (postValue != null && postValue.isInvalid())) {
			return new CellFormat(CellFormat.NOT_SET_ALIGNMENT, CellFormat.FOREGROUND_INVALID);
		} else {
			return CellFormat.DEFAULT;
		}
	}

	// Editor

	public Editor getEditor(Cell cell) {
		PeriodFormDiffRelColumn column = (PeriodFormDiffRelColumn) cell.getColumn();
		// The editor choice follows whether the post column holds actual values. Unlike the
		// absolute cell, the ValueEditor returned here is constructed with true, and it is offered
		// only when the row's editor is a non-percentage ValueEditor.
		Editor editor = blockRow.getPeriodColumnEditor(column.getPostColumn().getPeriodType() == PeriodFormViewContext.PERIOD_TYPE_ACTUAL);
		if (editor instanceof ValueEditor && !((ValueEditor) editor).isPercentage()) {
			return new ValueEditor(true);
		} else {
			return null;
		}
	}

	// Value

	public Object getValue(Cell cell, FormValueContext context) {
		PeriodFormDiffRelColumn column = (PeriodFormDiffRelColumn) cell.getColumn();

		((FormClientValueContext)context).setParameter(parameter);

		FormValue preValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPreColumn().getTimeLevelPeriod(), column.getPreColumn().getPeriodType());
		FormValue postValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPostColumn().getTimeLevelPeriod(), column.getPostColumn().getPeriodType());

		// If either side is null the cell stays empty, unlike the undefined marker shown below.
		if (postValue != null && preValue != null) {
			// If either side is undefined, or the pre value is zero, the undefined marker is shown
			// instead of a computed ratio.
			if (postValue.isUndefined() || preValue.isUndefined() || preValue.getValue() == 0) {
				return PeriodFormCalculator.undefinedFormattedNumber;
			} else {
				// Example: pre 200 and post 250 give (250 - 200) / 200 = 0.25. This ratio is
				// wrapped in a new FormValue that carries the post value's show-zero flag, and
				// then formatted with the view's digit settings.
				double value = (postValue.getValue() - preValue.getValue()) / preValue.getValue();
				FormValue relValue = new FormValue(value, 4, true, postValue.isShowZero());
				return PeriodFormCalculator.getFormattedNumber(relValue, viewContext.getDigitType(), viewContext.getDecimalDigits(), false);
			}
		} else {
			return null;
		}
	}

	public boolean setValue(Cell cell, FormValueContext context, Object value) {
		PeriodFormDiffRelColumn column = (PeriodFormDiffRelColumn) cell.getColumn();

		((FormClientValueContext)context).setParameter(parameter);

		FormValue preValue = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getPreColumn().getTimeLevelPeriod(), column.getPreColumn().getPeriodType());

		// Without a defined pre value the ratio has no base, so the input is rejected and false is
		// returned.
		if (preValue != null && !preValue.isUndefined()) {
			double valueD;
			// A Double is taken as the ratio as it is; any other input is converted through
			// PeriodFormCalculator using the view's digit type.
			if (value instanceof Double) {
				valueD = (Double)value;
			} else {
				valueD = PeriodFormCalculator.getValue(value, viewContext.getDigitType());
			}

			// Inverse of getValue: pre 200 and an entered 0.25 give 200 * 1.25 = 250 for the post
			// column. With a pre value of 0, every entry yields 0.
			valueD = preValue.getValue() * (1 + valueD);

			boolean dataChanged = blockRow.getAggregator().setValue((FormClientValueContext)context, column.getPostColumn().getTimeLevelPeriod(), column.getPostColumn().getPeriodType(), valueD);
			// Notification happens only when the aggregator reports that the stored value changed.
			if (dataChanged) {
				block.getForm().blockDataChanged();
			}

			return dataChanged;
		} else {
			return false;
		}
	}

}
