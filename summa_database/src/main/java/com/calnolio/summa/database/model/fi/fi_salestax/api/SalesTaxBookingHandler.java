/*
 * Callback handed to SalesTax.bookSalesTax; each addValue call adds one amount to an account for a
 * date, with an optional profit center, a text and a currency.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.api;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.text.TextData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SalesTaxBookingHandler {

  void addValue(@NotNull Account account, @Nullable ProfitCenter pc, @NotNull Date date, long amount, @NotNull TextData text,
      TransactionCurrency cur);

}
