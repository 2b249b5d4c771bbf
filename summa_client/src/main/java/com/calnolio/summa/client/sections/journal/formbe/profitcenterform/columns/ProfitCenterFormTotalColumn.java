/*
 * Summary column labelled Summe that keeps the list of profit center columns it totals, exposed
 * through getProfitCenterColumnList to the code that computes its cells. It is neither a design
 * nor a chart column, and it always uses a black border.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns;

import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;

import java.util.List;

import ln.base_data.i18n.UIText;

public class ProfitCenterFormTotalColumn extends ProfitCenterFormColumn {

  /**
   * Raw List kept by reference, so changes the caller makes to it show through the getter.
   */
  private List profitCenterColumns;
  private ColumnFormat columnFormat;

  /**
   * Creates a new ProfitCenterFormTotalColumn.
   * 
   * @param profitCenterColumns
   *          a list of all profit center columns
   */
  public ProfitCenterFormTotalColumn(List profitCenterColumns) {
    this.profitCenterColumns = profitCenterColumns;
  }

  public Object getColumnLabel() {
    return UIText.DE("Summe");
  }

  public boolean isDesignColumn() {
    return false;
  }

  public boolean isChartColumn() {
    return false;
  }

  public int getColumnLabelSpanning() {
    return 1;
  }

  public ColumnFormat getColumnFormat() {
    // Computed once on the first call; the result is the same every time, so caching only saves
    // allocations.
    if (columnFormat == null) {
      columnFormat = computeColumnFormat();
    }
    return columnFormat;
  }

  /**
   * @return the profitCenterColumns
   */
  public List getProfitCenterColumnList() {
    return profitCenterColumns;
  }

  private ColumnFormat computeColumnFormat() {
    int rowStyle = ColumnFormat.BORDER_BLACK;
    return new ColumnFormat((byte) rowStyle, ColumnFormat.NOT_SET,
        true, 3);
  }

}
