/*
 * Binds one block row to the four profit center column kinds by building one cell metadata object
 * per kind and handing back the one that matches a column. The metadata objects share the block
 * row, view context and block, and only the profit center one also gets the form parameter.
 * getCellMetaData dispatches on the column's runtime type.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRowWrapper;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns.ProfitCenterFormTotalColumn;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;

public class ProfitCenterFormBlockRowWrapper extends FormBlockRowWrapper {

  /**
   * Each metadata object is created once per row and reused for every cell of its column kind.
   */
  private CellMetaData rowLabelCellMetaData;

  private CellMetaData parameterCellMetaData;

  private CellMetaData profitCenterCellMetaData;

  private CellMetaData totalCellMetaData;

  public ProfitCenterFormBlockRowWrapper(ProfitCenterFormBlock block, int rowIndex,
      ProfitCenterFormBlockRow blockRow, ProfitCenterFormViewContext viewContext,
      ProfitCenterFormParameter parameter) {
    super(block, rowIndex, blockRow);

    rowLabelCellMetaData = new ProfitCenterFormRowLabelCellMetaData(blockRow, viewContext, block);
    parameterCellMetaData = new ProfitCenterFormParameterCellMetaData(blockRow, viewContext, block);
    // Only profit center cells need the parameter, which they set on the client value context
    // before storing a value.
    profitCenterCellMetaData = new ProfitCenterFormProfitCenterCellMetaData(blockRow, viewContext,
        block, parameter);
    // Total cells use ProfitCenterFormTotalRow, built from the same three arguments as the other
    // metadata objects.
    totalCellMetaData = new ProfitCenterFormTotalRow(blockRow, viewContext, block);
  }

  /**
   * Checks the column types one after another and returns on the first match; for example, a
   * ProfitCenterFormTotalColumn falls through three checks and gets totalCellMetaData. The catch
   * blocks rethrow the exception unchanged.
   */
  protected CellMetaData getCellMetaData(Column column) {
    try {
      if (column instanceof ProfitCenterFormParameterColumn) {
        return parameterCellMetaData;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }

    try {
      if (column instanceof ProfitCenterFormRowLabelColumn) {
        return rowLabelCellMetaData;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }

    try {
      if (column instanceof ProfitCenterFormProfitCenterColumn) {
        return profitCenterCellMetaData;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }
    
    try {
      if (column instanceof ProfitCenterFormTotalColumn) {
        return totalCellMetaData;
      }
    } catch (ClassCastException ex) {
      throw ex;
    }
    // A column of any other class ends here, with its class name as the message; a null column
    // instead fails on getClass with NullPointerException.
    throw new ClassCastException(column.getClass().getName());
  }

  /**
   * Delegates to the wrapped row, so chart status is decided per block row.
   */
  public boolean isChartRow(){
    return getBlockRow().isChartRow();
  }

}
