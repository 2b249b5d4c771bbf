/*
 * Listener that depends on a sales tax and reports its source and purpose; SalesTaxModel picks
 * these out of a tax's dependency listeners.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.api;

import com.calnolio.identifiable.database.model.listener.PersistentListener;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public interface UsageReportSalesTaxHolder extends PersistentListener {

  @NotNull
  UIText getPurpose(@NotNull SalesTax salesTax);

  @NotNull
  Object getSource();

}
