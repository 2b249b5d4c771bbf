/*
 * Supplies the behaviour of a cell that shows one period column's value for a block row, read from
 * and written to the row's aggregator under this cell's parameter. The cell also serves the
 * seasonal assistant. It reports whether the column can receive distributed values, and it spreads
 * the column's total over its months by given weights so that the months add up exactly to the
 * total. It also builds a tooltip from the row's texts at the column's period and at each finer
 * period level beneath it.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.time.SinglePeriod;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.TooltipCellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.gui.PeriodFormTooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormPeriodColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

class PeriodFormPeriodCell extends BasePeriodFormCellMetaData implements SeasonalAssistentCellMetaData, TooltipCellMetaData {

	/**
	 * Stored on the value context before each aggregator access, so reads and writes refer to this
	 * cell's parameter.
	 */
	private PeriodFormParameter parameter;

	public PeriodFormPeriodCell(PeriodFormBlockRow blockRow, PeriodFormViewContext viewContext, PeriodFormBlock block, PeriodFormParameter parameter) {
		super(blockRow, viewContext, block);

		this.parameter = parameter;
	}

	public LNTableCellType getCellType(Cell cell) {
		return blockRow.getCellType();
	}

	public CellFormat getFormat(Cell cell, FormValueContext context) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);

		((FormClientValueContext)context).setParameter(parameter);

		FormValue value = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getTimeLevelPeriod(), column.getPeriodType());

		// Only a present, invalid value gets the invalid foreground; a null value keeps the
		// default format.
		if (value != null && value.isInvalid()) {
			return new CellFormat(CellFormat.NOT_SET_ALIGNMENT, CellFormat.FOREGROUND_INVALID);
		} else {
			return CellFormat.DEFAULT;
		}
	}

	public Editor getEditor(Cell cell) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);
		// The editor depends only on whether the column holds actual values, not on the period
		// itself.
		return blockRow.getPeriodColumnEditor(column.getPeriodType() == PeriodFormViewContext.PERIOD_TYPE_ACTUAL);
	}

	public Object getValue(Cell cell, FormValueContext context) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);

		((FormClientValueContext)context).setParameter(parameter);

		FormValue value = blockRow.getAggregator().getValue((FormClientValueContext)context, column.getTimeLevelPeriod(), column.getPeriodType());
		// No aggregated value leaves the cell empty instead of showing a formatted zero.
		if (value == null) {
			return null;
		}

		return PeriodFormCalculator.getFormattedNumber(value, viewContext.getDigitType(), viewContext.getDecimalDigits(), false);
	}

	public boolean setValue(Cell cell, FormValueContext context, Object value) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);

		// The input is converted with the view's digit type before the aggregator stores it for
		// the column's time-level period and period type.
		double valueD = PeriodFormCalculator.getValue(value, viewContext.getDigitType());

		((FormClientValueContext)context).setParameter(parameter);

		boolean dataChanged = blockRow.getAggregator().setValue((FormClientValueContext)context, column.getTimeLevelPeriod(), column.getPeriodType(), valueD);
		if (dataChanged) {
			block.getForm().blockDataChanged();
		}

		return dataChanged;
	}

	// Seasonal Assistent

	public boolean isTargetArea(Cell cell, Periodicity periodicity) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);

		// Only columns whose period has the periodicity requested by the assistant can be targets.
		if (!column.getPeriod().getPeriodicity().equals(periodicity)) {
			return false;
		}

		byte periodType = column.getPeriodType();
		// A column of both types needs the actual and the plan editors to accept plain values. Any
		// other period type is a programming error and throws.
		if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
			return isValueEditable(true, blockRow);
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
			return isValueEditable(true, blockRow) && isValueEditable(false, blockRow);
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
			return isValueEditable(false, blockRow);
		} else {
			throw new IllegalArgumentException("Unknown periodType: " + periodType);
		}
	}
	
	/**
	 * valueD holds one weight per month of the column's period, in month order, and needs at least
	 * as many entries as there are months.
	 */
	public void setValues(Cell cell, Periodicity periodicity, FormValueContext context, double[] valueD) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);
		Period period = column.getTimeLevelPeriod();

		((FormClientValueContext)context).setParameter(parameter);
		
		FormValue value = blockRow.getAggregator().getValue((FormClientValueContext)context, period, column.getPeriodType());

		// Without a defined total there is nothing to distribute; no month is written and the form
		// is not notified.
		if (value == null || value.isUndefined()) {
			return;
		}
		
		double yearSum = value.getValue();
		boolean dataChanged = false;
		Month[] monthRange = period.toMonthRange().toArray();
		for (int i = 0; i < monthRange.length; i++) {
			Month month = monthRange[i];
			double valueY = value.getValue();
			// Each month gets the total times its weight, rounded to the value's decimals, and the
			// rounded share is subtracted from yearSum. Example: total 100, 0 decimals, three
			// weights of 1/3 give 33, 33 and 33, which leaves a remainder of 1.
			valueY = Math.round(valueY * Math.pow(10, value.getDecimals()) * valueD[i]) / Math.pow(10, value.getDecimals());
			yearSum = yearSum - valueY;

			// The last month absorbs the rounding remainder, so in the example it receives 33 + 1
			// = 34, and the months sum to exactly 100.
			if (i == monthRange.length - 1) {
				valueY = valueY + yearSum;
			}

			// Each month is written with the period type the view assigns to that month, not the
			// column's own type.
			byte type = viewContext.getPeriodType(month);
			((FormClientValueContext)context).setParameter(parameter);
			boolean yDataChanged = blockRow.getAggregator().setValue((FormClientValueContext)context, month, type, valueY);
			// Every month is written even after an earlier change; a single notification follows
			// the loop if any month changed.
			dataChanged = dataChanged || yDataChanged;
		}

		if (dataChanged) {
			block.getForm().blockDataChanged();
		}
	}

	// Tooltip

	public String getTooltip(Cell cell) {
		PeriodFormPeriodColumn column = getPeriodColumn(cell);
		Period columnPeriod = column.getTimeLevelPeriod();
		Periodicity dataPeriodicity = column.getPeriodicity();

		String tooltip = null;
		String columnTooltip = "";
		// It stays -1 when there is no column-level text, so the later length comparison always
		// succeeds in that case.
		int length = -1;

		// Column Tooltip (1. Zeile)
		tooltip = appendTooltip(tooltip, columnPeriod, blockRow.getTooltip(new PeriodFormTooltipContext(columnPeriod)), false);
		// When column-level text exists, a "name:" header is prepared, and its length is kept to
		// detect whether finer levels add anything.
		if (tooltip != null) {
			columnTooltip = columnPeriod.getName() + ":\n";
			length = tooltip.length();
		}

		// Tooltip (2.-x. Zeile)

		// Tooltip Semester
		if (dataPeriodicity.isCoarserThan(dataPeriodicity.getDeviantYear().getSemesterPeriodicity())) {
			Period tooltipPeriodRange = columnPeriod.toSemesterRange(dataPeriodicity.getDeviantYear());
			for (int i = 0; i < tooltipPeriodRange.getPeriodCount(); i++) {
				SinglePeriod tooltipPeriod = tooltipPeriodRange.getPeriodAt(i);
				tooltip = appendTooltip(tooltip, tooltipPeriod, blockRow.getTooltip(new PeriodFormTooltipContext(tooltipPeriod)), true);
			}
		}

		// Tooltip Trimester
		if (dataPeriodicity.isCoarserThan(dataPeriodicity.getDeviantYear().getTrimesterPeriodicity())) {
			Period tooltipPeriodRange = columnPeriod.toTrimesterRange(dataPeriodicity.getDeviantYear());
			for (int i = 0; i < tooltipPeriodRange.getPeriodCount(); i++) {
				SinglePeriod tooltipPeriod = tooltipPeriodRange.getPeriodAt(i);
				tooltip = appendTooltip(tooltip, tooltipPeriod, blockRow.getTooltip(new PeriodFormTooltipContext(tooltipPeriod)), true);
			}
		}

		// Tooltip Quarter
		if (dataPeriodicity.isCoarserThan(dataPeriodicity.getDeviantYear().getQuarterPeriodicity())) {
			Period tooltipPeriodRange = columnPeriod.toQuarterRange(dataPeriodicity.getDeviantYear());
			for (int i = 0; i < tooltipPeriodRange.getPeriodCount(); i++) {
				SinglePeriod tooltipPeriod = tooltipPeriodRange.getPeriodAt(i);
				tooltip = appendTooltip(tooltip, tooltipPeriod, blockRow.getTooltip(new PeriodFormTooltipContext(tooltipPeriod)), true);
			}
		}

		// Tooltip Month
		if (dataPeriodicity.isCoarserThan(Month.periodicity)) {
			MonthRange tooltipPeriodRange = columnPeriod.toMonthRange();
			for (int i = 0; i < tooltipPeriodRange.getMonthCount(); i++) {
				Month tooltipPeriod = tooltipPeriodRange.getMonthAt(i);
				tooltip = appendTooltip(tooltip, tooltipPeriod, blockRow.getTooltip(new PeriodFormTooltipContext(tooltipPeriod)), true);
			}
		}

		if (tooltip != null) {
			// The header is prepended only when text was appended after the column-level text. A
			// lone column text is returned without a header. Without column text, "" is prepended,
			// which leaves the tooltip unchanged.
			if (length != tooltip.length()) {
				return columnTooltip + tooltip;
			}
		}

		return tooltip;
	}

	/**
	 * True only for a ValueEditor that is not in percentage mode. In isTargetArea, MULCS is passed
	 * as true for the actual side and false for the plan side.
	 */
	private boolean isValueEditable(boolean MULCS, PeriodFormBlockRow blockRow) {
		Editor editor = blockRow.getPeriodColumnEditor(MULCS);
		if (editor instanceof ValueEditor) {
			ValueEditor valueEditor = (ValueEditor) editor;
			if (valueEditor.isPercentage()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private PeriodFormPeriodColumn getPeriodColumn(Cell cell) {
		return (PeriodFormPeriodColumn) cell.getColumn();
	}

	/**
	 * A null columnTooltip leaves the accumulated text unchanged. Entries are separated by a blank
	 * line, and newLine adds a "period:" heading before the entry.
	 */
	private String appendTooltip(String tooltip, Period tooltipPeriod, String columnTooltip, boolean newLine) {
		if (columnTooltip == null) {
			return tooltip;
		}

		String newTooltip;
		if (tooltip != null) {
			if (newLine) {
				newTooltip = tooltip + "\n\n" + tooltipPeriod.toString() + ":\n" + columnTooltip;
			} else {
				newTooltip = tooltip + "\n\n" + columnTooltip;
			}
			return newTooltip;
		} else {
			if (newLine) {
				newTooltip = tooltipPeriod.toString() + ":\n" + columnTooltip;
			} else {
				newTooltip = columnTooltip;
			}
			return newTooltip;
		}
	}

}
