/*
 * Declares a persistent sales tax that belongs to one journal: it computes a tax value from a net
 * amount, books amounts through a SalesTaxBookingHandler, and can be copied into another journal
 * or updated from another tax.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.api;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import ln.base_data.time.point.Date;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface SalesTax extends Identifiable, PersistentNotificationKey {

  String SALES_TAX_PROPERTY_CHANGED = "SalesTax.property_changed";

  @Override
  @NotNull
  SalesTaxTreeDataNode createIdentifiableView();

  long calculateSalesTaxValue(long netAmount);

  void bookSalesTax(@NotNull SalesTaxBookingHandler bookingHandler, @Nullable ProfitCenter profitCenter, @NotNull Date date, long amount,
      TransactionCurrency cur);

  Journal getJournal();

  /**
   * SalesTaxModel.cloneAllSalesTaxes calls this once for each tax of the source journal, with the
   * destination journal as argument.
   */
  @NotNull
  SalesTax createCopy(@NotNull Journal journal);

  /**
   * Whether the tax is set up completely enough to be booked.
   */
  boolean isValid();

  void updateBy(@NotNull SalesTax otherSalesTax);

}
