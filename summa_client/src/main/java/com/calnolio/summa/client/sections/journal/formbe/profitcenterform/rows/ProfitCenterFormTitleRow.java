/*
 * Title row of a profit center block: only its cell in the row label column is bound to metadata,
 * which shows and edits the block's title, while every other column gets a plain cell. Editing is
 * allowed only in design mode, and an accepted change notifies the form through blockDataChanged.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.blockform.BlockFormRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class ProfitCenterFormTitleRow extends BlockFormRow {

  private ProfitCenterFormViewContext viewContext;
  /**
   * The anonymous class reads the outer viewContext field each time it is called rather than
   * copying it.
   */
  private CellMetaData titleCellMetaData = new CellMetaData() {
    public LNTableCellType getCellType(Cell cell) {
      return LNTableCellType.STRING_CELL_TYPE;
    }

    public CellFormat getFormat(Cell cell, FormValueContext context) {
      return CellFormat.DEFAULT;
    }

    public Editor getEditor(Cell cell) {
      if (viewContext.isDesignMode()) {
        return Editor.STRING_EDITOR;
      }
      return null; // read-only
    }

    public Object getValue(Cell cell, FormValueContext context) {
      // Shows the block's title directly, so the value context is not used.
      return getBlock().getTitle();
    }

    public boolean setValue(Cell cell, FormValueContext context, Object value) {
      // Checked again here so that writes fail outside design mode even without going through an
      // editor.
      if (!viewContext.isDesignMode()) {
        return false;
      }
      // Casts to String, so a non-String value throws ClassCastException; the form is notified
      // only when setTitle returns true.
      boolean valueSet = getBlock().setTitle((String) value);
      if (valueSet) {
        getBlock().getForm().blockDataChanged();
      }
      return valueSet;
    }
  };

  /**
   * Creates a new ProfitCenterFormTitleRow.
   * 
   * @param block the block
   * @param index the row index
   * @param viewContext the view context
   */
  public ProfitCenterFormTitleRow(ProfitCenterFormBlock block, int index,
      ProfitCenterFormViewContext viewContext) {
    super(block, index);
    this.viewContext = viewContext;
  }

  /**
   * A new RowFormat is built on each call.
   */
  public RowFormat getRowFormat() {
    return new RowFormat(RowFormat.FORMAT_TYPE_ITALIC_BLUE);
  }

  /**
   * Creates a new Cell on every call; only the row label column gets the title metadata.
   */
  public Cell getCell(Column column) {
    if (column instanceof ProfitCenterFormRowLabelColumn) {
      return new Cell(column, this, titleCellMetaData);
    } else {
      return new Cell(column, this);
    }
  }

  /**
   * Title rows are never part of the chart.
   */
  public boolean isChartRow(){
    return false;
  }
}
