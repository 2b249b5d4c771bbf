/*
 * Cell metadata for parameter columns: it reads the column's parameter-type key and uses it to ask
 * the block row for the editor and value and to store edits, while the cell type is built from the
 * key itself. A successful edit triggers blockDataChanged on the owning form.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_util.Util;

class ProfitCenterFormParameterCellMetaData extends ProfitCenterFormRowCellMetaData {

  public ProfitCenterFormParameterCellMetaData(ProfitCenterFormBlockRow blockRow,
      ProfitCenterFormViewContext viewContext, ProfitCenterFormBlock block) {
    super(blockRow, viewContext, block);
  }

  public LNTableCellType getCellType(Cell cell) {
    // Casts the column, so this must only be used for ProfitCenterFormParameterColumn cells, which
    // the wrapper ensures by dispatching on type.
    return new LNTableCellType(((ProfitCenterFormParameterColumn) cell.getColumn())
        .getParameterType());
  }

  public CellFormat getFormat(Cell cell, FormValueContext context) {
    return CellFormat.DEFAULT;
  }

  public Editor getEditor(Cell cell) {
    // The key picks which parameter editor the row returns.
    String parameterType = ((ProfitCenterFormParameterColumn) cell.getColumn()).getParameterType();
    return blockRow.getParameterEditor(parameterType);
  }

  public Object getValue(Cell cell, FormValueContext context) {
    String parameterType = ((ProfitCenterFormParameterColumn) cell.getColumn()).getParameterType();
    return blockRow.getParameter(parameterType, context);
  }

  public boolean setValue(Cell cell, FormValueContext context, Object value) {
    String parameterType = ((ProfitCenterFormParameterColumn) cell.getColumn()).getParameterType();
    // String input is accepted only when the row's editor for this key is STRING_EDITOR; values of
    // other types skip this check and go straight to the row.
    if (value instanceof String && !Util.equals(getEditor(cell), Editor.STRING_EDITOR)) {
      return false;
    }

    boolean valueSet = blockRow.setParameter(parameterType, value, context);
    // The form is told about the change only when the row reports that it stored the value.
    if (valueSet) {
      block.getForm().blockDataChanged();
    }

    return valueSet;
  }

}
