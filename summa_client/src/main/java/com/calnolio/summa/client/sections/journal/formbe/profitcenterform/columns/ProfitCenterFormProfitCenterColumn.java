/*
 * Chart column for a single profit center node: its label comes from the node's data, and its
 * format depends on whether it is highlighted. The cell metadata reads the node back through
 * getProfitCenter to fetch and store that profit center's values.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns;

import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

public class ProfitCenterFormProfitCenterColumn extends ProfitCenterFormColumn {

  private ConsolidatableElementTreeDataNode profitCenter;
  private boolean highlighted;
  private ColumnFormat columnFormat;

  /**
   * Creates a new ProfitCenterFormProfitCenterColumn.
   * 
   * @param profitCenter
   *          the profit center tree node
   * @param highlighted
   *          indicates if the column is highlighted
   */
  public ProfitCenterFormProfitCenterColumn(ConsolidatableElementTreeDataNode profitCenter,
      boolean highlighted) {
    this.profitCenter = profitCenter;
    this.highlighted = highlighted;
  }

  public Object getColumnLabel() {
    return profitCenter.toData();
  }

  public boolean isDesignColumn() {
    return false;
  }

  public boolean isChartColumn() {
    return true;
  }

  public int getColumnLabelSpanning() {
    return 1;
  }

  public ColumnFormat getColumnFormat() {
    // Built on first use and then reused; highlighted is fixed at construction, so the cached
    // format never goes stale.
    if (columnFormat == null) {
      columnFormat = computeColumnFormat();
    }
    return columnFormat;
  }

  /**
   * @return the profitCenter
   */
  public ConsolidatableElementTreeDataNode getProfitCenter() {
    return profitCenter;
  }

  private ColumnFormat computeColumnFormat() {
    // Highlighted columns get BORDER_BLACK instead of BORDER_BLASS_BLAU; the int is narrowed to
    // byte for the constructor.
    int rowStyle = ColumnFormat.BORDER_BLASS_BLAU;
    if (this.highlighted) {
      rowStyle = ColumnFormat.BORDER_BLACK;
    }
    return new ColumnFormat((byte) rowStyle, ColumnFormat.NOT_SET,
        true, 3);
  }

}
