/*
 * Collects CurrencyDifferenceEntry objects in insertion order and, as each one arrives, checks
 * whether all of them share one display currency of the transaction currency. addEntry remembers
 * the first currency it sees and sets the multipleCurrencies flag as soon as an entry with a
 * different object ID arrives. After that flag is set, the check is skipped for every later entry.
 * Callers should test isMultipleCurrencies before getTransactionCurrency, which throws once the
 * flag is set.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.summa.shared.container.splitup.entry.CurrencyDifferenceEntry;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple data holder for tracking currency related elements of a split up.
 */
final class SplitUpCurrencyTracker implements Serializable {

  private final List<CurrencyDifferenceEntry> entries;
  /**
   * View backed by entries, so later addEntry calls show up in it without copying, while callers
   * cannot add or remove through it.
   */
  private final List<CurrencyDifferenceEntry> unmodifiableEntries;
  private boolean multipleCurrencies;
  private DisplayCurrencyTreeDataNode transactionCurrency;

  SplitUpCurrencyTracker() {
    entries = new ArrayList<CurrencyDifferenceEntry>();
    unmodifiableEntries = Collections.unmodifiableList(entries);
    this.transactionCurrency = null;
  }

  DisplayCurrencyTreeDataNode getTransactionCurrency() {
    if (multipleCurrencies) {
      throw new IllegalStateException("snh: there are more than one transaction currency!");
    }
    return transactionCurrency;
  }

  boolean isMultipleCurrencies() {
    return multipleCurrencies;
  }

  List<CurrencyDifferenceEntry> getEntries() {
    return unmodifiableEntries;
  }

  void addEntry(final CurrencyDifferenceEntry currencyDifferenceEntry) {
    entries.add(currencyDifferenceEntry);
    if (!multipleCurrencies) {
      final DisplayCurrencyTreeDataNode displayCurrency =
          (DisplayCurrencyTreeDataNode) currencyDifferenceEntry.getDisplayCurrencyOfTransactionCurrency();

    // A null currency on the first entry leaves transactionCurrency null, so the next entry is
    // treated as the first. A null currency after one is set fails with NullPointerException at
    // getObjectID. Example: IDs 7, 7, 9 set the flag on the third entry.
    if (transactionCurrency == null) {
      transactionCurrency = displayCurrency;
    } else if (displayCurrency.getObjectID() != transactionCurrency.getObjectID()) {
        multipleCurrencies = true;
      }
    }
  }

  boolean hasEntries() {
    return !entries.isEmpty();
  }
}
