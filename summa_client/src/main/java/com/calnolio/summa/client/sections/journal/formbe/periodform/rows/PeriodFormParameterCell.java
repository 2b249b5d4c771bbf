/*
 * Supplies the table behaviour of a cell that shows one parameter of a block row, chosen by the
 * parameter type of its PeriodFormParameterColumn. Cell type, editor, value and writes are all
 * delegated to the row for that parameter type, and the form is notified after a write that
 * changed data.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_util.Util;

class PeriodFormParameterCell extends BasePeriodFormCellMetaData {

	public PeriodFormParameterCell(PeriodFormBlockRow blockRow, PeriodFormViewContext viewContext, PeriodFormBlock block) {
		super(blockRow, viewContext, block);
	}

	public LNTableCellType getCellType(Cell cell) {
		PeriodFormParameterColumn column = (PeriodFormParameterColumn) cell.getColumn();
		// The cell type depends on the column's parameter type, so different parameter columns of
		// the same row can render differently.
		return blockRow.getCellType(column.getParameterType());
	}

	public CellFormat getFormat(Cell cell, FormValueContext context) {
		// The format is always the default here, with no invalid marking, because no aggregated
		// value is consulted.
		return CellFormat.DEFAULT;
	}

	public Editor getEditor(Cell cell) {
		PeriodFormParameterColumn column = (PeriodFormParameterColumn) cell.getColumn();
		return blockRow.getParameterEditor(column.getParameterType());
	}

	public Object getValue(Cell cell, FormValueContext context) {
		PeriodFormParameterColumn column = (PeriodFormParameterColumn) cell.getColumn();
		// The value comes from the row for this parameter type and the given context, without any
		// formatting.
		return blockRow.getParameter(column.getParameterType(), context);
	}

	public boolean setValue(Cell cell, FormValueContext context, Object value) {
		PeriodFormParameterColumn column = (PeriodFormParameterColumn) cell.getColumn();

		// String values are only accepted by the string editor
		if (value instanceof String && !Util.equals(getEditor(cell), Editor.STRING_EDITOR)) {
			// Rejected input leaves the row untouched and reports no change.
			return false;
		}

		// The row decides whether the value actually changed; the form is notified only in that
		// case.
		boolean dataChanged = blockRow.setParameter(column.getParameterType(), value, context);
		if (dataChanged) {
			block.getForm().blockDataChanged();
		}
		return dataChanged;
	}

}
