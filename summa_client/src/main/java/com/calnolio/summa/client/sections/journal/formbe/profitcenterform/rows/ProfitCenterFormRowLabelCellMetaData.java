/*
 * Cell metadata for the row label column: the label is stored as the row parameter KEY_label and
 * can be edited only while the view is in design mode. Edits that the row accepts trigger
 * blockDataChanged on the form.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_util.Util;

class ProfitCenterFormRowLabelCellMetaData extends ProfitCenterFormRowCellMetaData {

  public ProfitCenterFormRowLabelCellMetaData(ProfitCenterFormBlockRow blockRow,
      ProfitCenterFormViewContext viewContext, ProfitCenterFormBlock block) {
    super(blockRow, viewContext, block);
  }

  public LNTableCellType getCellType(Cell cell) {
    // Labels always show as string cells, whatever the row's own cell type.
    return LNTableCellType.STRING_CELL_TYPE;
  }

  public CellFormat getFormat(Cell cell, FormValueContext context) {
    return CellFormat.DEFAULT;
  }

  public Editor getEditor(Cell cell) {
    // Outside design mode no editor is returned, the same null the title row uses for read-only
    // cells.
    if (!viewContext.isDesignMode()) {
      return null;
    }
    return blockRow.getParameterEditor("KEY_label");
  }

  public Object getValue(Cell cell, FormValueContext context) {
    return blockRow.getParameter("KEY_label", context);
  }

  public boolean setValue(Cell cell, FormValueContext context, Object value) {
    // The String check compares against getEditor, which is null outside design mode; non-String
    // values reach setParameter without this check.
    if (value instanceof String && !Util.equals(getEditor(cell), Editor.STRING_EDITOR)) {
      return false;
    }

    boolean valueSet = blockRow.setParameter("KEY_label", value, context);
    if (valueSet) {
      block.getForm().blockDataChanged();
    }
    return valueSet;
  }

}
