/*
 * Column width controller for form business event tables. It keeps the row label column's width in
 * the form view context and delegates every other column to the inherited business event
 * controller, which was created with the "formBEColumnWidths" key and the client configuration.
 */
package com.calnolio.summa.client.sections.journal.formbe.useractions;

import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.ColumnWidthController;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.RowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.gui.AbstractBusinessEventColumnWidthController;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

public class DefaultFormBEColumnWidthController extends AbstractBusinessEventColumnWidthController implements ColumnWidthController {
  private FormViewContext formContext;
  
  /**
   * Constructor.
   *
   * @param clientConfig A reference to the client configuration.
   */
  public DefaultFormBEColumnWidthController(ClarkAppFrameViewConfig clientConfig, FormViewContext formContext) {
    super(clientConfig, "formBEColumnWidths");
    this.formContext = formContext;
  }
  
  /**
   * {@inheritDoc}
   * This implementation returns 0.0.
   */
  public double getColumnAdjustingWeight(Column column) {
    return 0.0;
  }
  
  /**
   * {@inheritDoc}
   * This implementation does nothing and returns false.
   */
  public boolean setColumnAdjustingWidth(Column tableTreeColumn, double weight) {
    return false;
  }
  
  public boolean setColumnWidth(Column column, int columnWidthInPixels) {
    // The return value tells whether the stored width changed. Setting the row label width to its
    // current value, for example 120 to 120, returns false and writes nothing.
    if (column instanceof RowLabelColumn) {
      if (formContext.getRowLabelWidth() == columnWidthInPixels) {
        return false;
      }
      formContext.setRowLabelWidth(columnWidthInPixels);
      return true;
    }
    return super.setColumnWidth(column, columnWidthInPixels);
  }
  
  public int getColumnWidth(Column column) {
    // The row label width is read from the view context, so it follows whatever that context holds
    // rather than the configuration key.
    if (column instanceof RowLabelColumn) {
      return formContext.getRowLabelWidth();
    }
    return super.getColumnWidth(column);
  }

}
