/*
 * A split up entry that adds transaction-currency details to the base entry. These are the value
 * in the display currency of the transaction currency, that currency node, a rate with its tooltip
 * text, a historical rate object and a journal handler flag. The constructor lets SplitUpEntry
 * copy the base fields, then reads these extra values from the same SplitUpEntryParameter.
 * isMultipleCurrencyCapable returns true here against false in the base class, which lets callers
 * tell the two kinds apart.
 */
package com.calnolio.summa.shared.container.splitup.entry;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public final class ExtendedSplitUpEntry extends SplitUpEntry {

  private final long transactionCurrencyValue;
  private final double rate;
  private final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
  private final IdentifiableView historicalRateBE;

  private final UIText rateToolTipText;

  private final boolean historicalRateJournalHandler;

  public ExtendedSplitUpEntry(SplitUpEntryParameter param) {
    super(param);
    transactionCurrencyValue = param.getDisplayCurrencyOfTransactionCurrencyValue();
    rate = param.getRate();
    rateToolTipText = param.getRateToolTipText();
    displayCurrencyOfTransactionCurrency = param.getDisplayCurrencyOfTransactionCurrency();
    historicalRateBE = param.getHistoricalRateBE();
    historicalRateJournalHandler = param.isHistoricalRateJournalHandler();
  }

  public boolean isHistoricalRateJournalHandler() {
    return historicalRateJournalHandler;
  }

  public DisplayCurrencyTreeDataNode getDisplayCurrencyOfTransactionCurrency() {
    return displayCurrencyOfTransactionCurrency;
  }

  @Override
  public boolean isMultipleCurrencyCapable() {
    // Always true for this subclass, against false in SplitUpEntry.
    return true;
  }

  public long getTransactionCurrencyValue() {
    return transactionCurrencyValue;
  }

  /**
   * With inverted set, returns the reciprocal; a zero rate is returned as 0. Example: rate 4.0
   * inverted gives 0.25.
   */
  public double getRate(boolean inverted) {
    if (inverted && rate != 0) {
      return 1.0 / rate;
    }
    return rate;
  }

  public @NotNull UIText getRateToolTipText() {
    return rateToolTipText;
  }

  public IdentifiableView getHistoricalRateBE() {
    return historicalRateBE;
  }

  @Override
  public String toString() {
    // rateToolTipText is cast to Data for formatting, so a UIText that is not a Data throws
    // ClassCastException here. The base class fields follow through super.toString.
    return "ExtendedSplitUpEntry{" +
            "transactionCurrencyValue=" + transactionCurrencyValue +
            ", displayCurrencyOfTransactionCurrency=" + displayCurrencyOfTransactionCurrency +
            ", rate=" + rate +
            ", rateToolTipText='" + DisplayDataFormatContextManager.toDisplayString((Data) rateToolTipText) + '\'' +
            ", historicalRateBE=" + historicalRateBE +
            ", isHistoricalRateJournalHandler=" + historicalRateJournalHandler +
            "} " + super.toString();
  }
}
