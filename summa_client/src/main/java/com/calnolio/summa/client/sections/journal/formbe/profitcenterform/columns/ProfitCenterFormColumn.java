/*
 * Base for every column of the profit center form: it holds the column's position index and shows
 * the column by default, leaving labels and formats to the subclasses.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns;

import com.calnolio.summa.client.sections.journal.formbe.Column;

public abstract class ProfitCenterFormColumn implements Column {

  /**
   * Zero until setIndex is called.
   */
  private int index;

  /**
   * @return the column index
   */
  public final int getIndex() {
    return index;
  }

  public boolean showColumn() {
    return true;
  }

  /**
   * @param index
   *          the column index
   */
  public final void setIndex(int index) {
    this.index = index;
  }

}
