package com.calnolio.summa.client.widgets.accounteditor;

/**
 * Rows whose entry has no such controller are always visible.
 */
public interface RowVisibilityController {
  /**
   * Gets a flag if the row is visible.
   *
   * @return <code>true</code> if the row is visible, <code>false</code> otherwise
   */
  boolean isRowVisible();
}
