/*
 * Binds one period-form row to five cell metadata objects, one for each column kind. The
 * constructor creates all five once, and they are reused for every lookup. getCellMetaData picks
 * one by the column's runtime type, while cache clearing and the chart flag are forwarded to the
 * wrapped row.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRowWrapper;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormDiffAbsColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormDiffRelColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormPeriodColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

/**
 * This class is a wrapper class that holds the cells for a row in a periodForm block for a column.
 */
public class PeriodFormBlockRowWrapper extends FormBlockRowWrapper {
	private CellMetaData rowLabelCell;
	private CellMetaData parameterCell;
	private CellMetaData diffAbsCell;
	private CellMetaData diffRelCell;
	private CellMetaData periodCell;


	/**
	 * The period form parameter reaches only the diff and period cells; the label and parameter
	 * cells are built from the row, context and block alone.
	 */
	public PeriodFormBlockRowWrapper(PeriodFormBlock block, PeriodFormParameter pfParameter, int rowIndex, PeriodFormBlockRow blockRow, PeriodFormViewContext viewContext) {
		super(block, rowIndex, blockRow);
		rowLabelCell = new PeriodFormLabelRow(blockRow, viewContext, block);
		parameterCell = new PeriodFormParameterCell(blockRow, viewContext, block);
		diffAbsCell = new PeriodFormDiffAbsCell(blockRow, viewContext, block, pfParameter);
		diffRelCell = new PeriodFormDiffRelCell(blockRow, viewContext, block, pfParameter);
		periodCell = new PeriodFormPeriodCell(blockRow, viewContext, block, pfParameter);
	}

	@Override
	protected CellMetaData getCellMetaData(Column column) {
		// Dispatch is by instanceof on the column, so the order of checks matters only if one
		// column class extends another.
		if (column instanceof PeriodFormParameterColumn) {
			return parameterCell;
		} else if (column instanceof PeriodFormRowLabelColumn) {
			return rowLabelCell;
		} else if (column instanceof PeriodFormDiffAbsColumn) {
			return diffAbsCell;
		} else if (column instanceof PeriodFormDiffRelColumn) {
			return diffRelCell;
		} else if (column instanceof PeriodFormPeriodColumn) {
			return periodCell;
		}
		// Any other column type throws with the column's class name, so a new period-form column
		// class needs its own branch here.
		throw new ClassCastException(column.getClass().getName());
	}

	/**
	 * The cast needs getBlockRow to return a PeriodFormBlockRow, as the row passed to the
	 * constructor is.
	 */
	public void clearCache() {
		((PeriodFormBlockRow) getBlockRow()).clearCache();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isChartRow() {
		return getBlockRow().isChartRow();
	}
}
