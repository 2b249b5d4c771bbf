/*
 * Cell metadata for profit center columns: it reads and writes each row's numeric value for the
 * profit center held by the cell's column, formatting and parsing through the view's digit type.
 * It also supplies tooltips for that profit center, and before storing it puts the form parameter
 * into the client value context. Cell type and editor come from the block row and do not depend on
 * the column.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.TooltipCellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.calculation.FormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.gui.ProfitCenterFormTooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

class ProfitCenterFormProfitCenterCellMetaData extends ProfitCenterFormRowCellMetaData
    implements TooltipCellMetaData {

  /**
   * Form parameter set on the value context on every write.
   */
  private final ProfitCenterFormParameter parameter;

  public ProfitCenterFormProfitCenterCellMetaData(ProfitCenterFormBlockRow blockRow,
      ProfitCenterFormViewContext viewContext, ProfitCenterFormBlock block,
      ProfitCenterFormParameter parameter) {
    super(blockRow, viewContext, block);
    this.parameter = parameter;
  }

  public LNTableCellType getCellType(Cell cell) {
    return blockRow.getCellType();
  }

  public CellFormat getFormat(Cell cell, FormValueContext context) {
    return CellFormat.DEFAULT;
  }

  public Editor getEditor(Cell cell) {
    // Always requests the editor for a visible column.
    return blockRow.getProfitCenterColumnEditor(true);
  }

  public Object getValue(Cell cell, FormValueContext context) {
    ProfitCenterFormProfitCenterColumn column = getProfitCenterColumn(cell);
    // The actual-data flag is true only when the view's current time level equals its actual time
    // level.
    FormValue value = blockRow.getValue(context, column.getProfitCenter(), 
        this.viewContext.getTimeLevel().equals(this.viewContext.getActualTimeLevel()));
    // A missing value shows as an empty cell instead of being formatted.
    if(value == null) return null;
    
    // Formatted with the view's digit type and decimal digits, with false as the last argument.
    return FormCalculator.getFormattedNumber(value, viewContext.getDigitType(),
        viewContext.getDecimalDigits(), false);
  }

  public boolean setValue(Cell cell, FormValueContext context, Object value) {
    ProfitCenterFormProfitCenterColumn column = getProfitCenterColumn(cell);
    // The cast requires a FormClientValueContext; any other context type throws ClassCastException
    // before anything is stored.
    FormClientValueContext clientFormContext = (FormClientValueContext) context;
     clientFormContext.setParameter(parameter);
    // The entered value is turned into a double according to the view's digit type.
    double firstPartValue = FormCalculator.getValue(value, viewContext.getDigitType());
    
    // Unlike getValue, this passes true for the actual-data flag whatever the time level.
    boolean valueSet = blockRow.setValue(context, column.getProfitCenter(), true, firstPartValue);
    // Only a stored value triggers blockDataChanged.
    if (valueSet) {
      block.getForm().blockDataChanged();
    }
    return valueSet;
  }

  public String getTooltip(Cell cell) {
    // The tooltip context carries only the profit center node; the row builds the text.
    ConsolidatableElementTreeDataNode profitCenter = getProfitCenterColumn(cell).getProfitCenter();
    return blockRow.getTooltip(new ProfitCenterFormTooltipContext(profitCenter));
  }

  private ProfitCenterFormProfitCenterColumn getProfitCenterColumn(Cell cell) {
    return (ProfitCenterFormProfitCenterColumn) cell.getColumn();
  }
}
