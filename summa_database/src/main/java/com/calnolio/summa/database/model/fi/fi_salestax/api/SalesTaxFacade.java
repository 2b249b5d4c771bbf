/*
 * Journal-level access to sales taxes: it finds a matching tax in a journal, copies or removes all
 * taxes of a journal, reads a tax from an XML element and sets up taxes for a journal.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.api;

import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface SalesTaxFacade {

  /**
   * SalesTaxModel returns the first tax of the journal, in list order, whose settings match the
   * given tax, or null.
   */
  @Nullable
  SalesTax getEqualSalesTax(@NotNull SalesTax salesTax, @NotNull Journal journal);

  @Nullable
  SalesTax getEqualSalesTaxByName(@NotNull SalesTax salesTax, @NotNull Journal journal);

  void cloneAllSalesTaxes(@NotNull Journal sourceJournal, @NotNull Journal destJournal);

  void killAllSalesTaxes(Journal journal);

  @Nullable
  SalesTax getSalesTax(@NotNull LNElement xml, @NotNull String id, @NotNull FinancialArea fa);

  void initializeSalesTaxesFor(@NotNull Journal journal);

}
