/*
 * Callback contract for adding up one split up amount. Each amount is keyed by value holder,
 * valuation level, partner, transaction type, display currency and month. How the values are
 * summed or stored is left to the implementation.
 */
package com.calnolio.summa.shared.container.splitup.entry;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

public interface SplitUpValueCumulator {
  /**
   * Returns nothing, so any running total stays inside the implementation. Only the value holder
   * is a plain IdentifiableView; the other keys are tree data nodes and month.
   */
  void addValue(final IdentifiableView financialValueHolder,
                           final ValuationLevelTreeDataNode valuationLevel,
                           final LegalEntityPartnerValueProviderTreeDataNode legalEntityPartner,
                           final TransactionTypeTreeDataNode transactionType,
                           final DisplayCurrencyTreeDataNode displayCurrency,
                           final Month month,
                           final long value);
}
