/*
 * Supplies the cells of a read-only total row that sits under a profit center block row and shows,
 * per total column, the sum of that block row's values over the profit center columns the total
 * column groups. The cell type follows the block row, the format is always the default, there is
 * no editor and writes are refused, so only getValue computes anything.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.calculation.FormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormTotalColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.List;

/**
 * Total row definition for a {@link ProfitCenterFormBlockRow}.
 */
class ProfitCenterFormTotalRow extends ProfitCenterFormRowCellMetaData {
	public ProfitCenterFormTotalRow(ProfitCenterFormBlockRow blockRow, ProfitCenterFormViewContext
			viewContext, ProfitCenterFormBlock block) {
		super(blockRow, viewContext, block);
	}
	
	public LNTableCellType getCellType(Cell cell) {
		// same cell type as blockRow
		return blockRow.getCellType();
	}
	
	public CellFormat getFormat(Cell cell, FormValueContext context) {
		return CellFormat.DEFAULT;
	}

	public Editor getEditor(Cell cell) {
		// no editing of totals
		return null;
	}
	
	/**
	 * The cell's column must be a ProfitCenterFormTotalColumn, or the cast fails. Null values from
	 * single profit centers are skipped rather than counted as zero: values 2, null and 3 give 5.
	 * The cell stays empty only when every profit center yields null or the total column lists
	 * none.
	 */
	public Object getValue(Cell cell, FormValueContext context) {
		// Values are requested as actual figures only when the view's current time level equals
		// its actual time level.
		boolean actual = viewContext.getTimeLevel().equals(viewContext.getActualTimeLevel());
		List<ProfitCenterFormProfitCenterColumn> columns = ((ProfitCenterFormTotalColumn) cell.getColumn()).getProfitCenterColumnList();
		FormValue value = null;
		for (int i = 0; i < columns.size(); i++) {
			ProfitCenterFormProfitCenterColumn profitCenterColumn = columns.get(i);
			FormValue colValue = blockRow.getValue(context, profitCenterColumn.getProfitCenter(), actual);
			if (value == null) {
				value = colValue;
			} else {
				if (colValue != null) {
					value = value.sum(colValue);
				}
			}
		}
		
		if (value == null) {
			return null;
		} else {
			// The sum is formatted with the view's digit type and decimal digits.
			return FormCalculator.getFormattedNumber(value, viewContext.getDigitType(), viewContext.getDecimalDigits(), false);
		}
	}
	
	public boolean setValue(Cell cell, FormValueContext context, Object valueArgument) {
		// sum rows are read-only
		return false;
	}
}
