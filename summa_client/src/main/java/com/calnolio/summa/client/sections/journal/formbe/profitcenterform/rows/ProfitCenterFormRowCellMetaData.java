/*
 * Shared base for the row cell metadata classes of the profit center form, holding the block row,
 * view context and block that subclasses use to read values, pick editors and notify the form
 * after edits.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;

abstract class ProfitCenterFormRowCellMetaData implements CellMetaData {

  /**
   * Set once by the constructor; protected so that subclasses use them directly.
   */
  protected ProfitCenterFormBlockRow blockRow;
  protected ProfitCenterFormViewContext viewContext;
  protected ProfitCenterFormBlock block;

  /**
   * Creates a new ProfitCenterFormRowCellMetaData.
   * 
   * @param blockRow
   *          the block row
   * @param viewContext
   *          the view context
   * @param block
   *          the block
   */
  protected ProfitCenterFormRowCellMetaData(ProfitCenterFormBlockRow blockRow,
      ProfitCenterFormViewContext viewContext, ProfitCenterFormBlock block) {
    this.blockRow = blockRow;
    this.viewContext = viewContext;
    this.block = block;
  }
}
