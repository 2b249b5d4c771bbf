/*
 * Defines a column that yields one ValueElement per multi-dimensional row node, and re-exposes
 * three marker values of MultiDimViewModel typed as Data.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.shared.ValueElement;

import ln.base_data.Data;

public interface ValueColumn extends ColumnItem {

  /**
   * The casts run when the interface's constants are initialised, so a non-Data source value fails
   * there with a ClassCastException.
   */
  static final Data UNDEFINED_STRING = (Data) MultiDimViewModel.UNDEFINED_STRING;
  static final Data OK_STRING = (Data) MultiDimViewModel.OK_STRING;
  static final Data RECEIVING = (Data) MultiDimViewModel.RECEIVING;

  ValueElement getValue(MultiDimNode node, FinancialViewConfigContext context);
}
