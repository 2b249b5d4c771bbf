/*
 * Immutable record of one currency difference row. It holds its dimensions (month, financial area,
 * profit center, valuation level, partner, transaction type), two display currencies, four long
 * amounts and two rates. Instances come from the nested Builder: fluent setters fill its fields,
 * then build passes the builder to the constructor, which copies them. The constructor negates
 * every amount when the storno flag is set but keeps the rates as given. SplitUpCurrencyTracker
 * reads the transaction-currency display currency of each entry to detect mixed currencies.
 */
package com.calnolio.summa.shared.container.splitup.entry;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.io.Serializable;

/**
 * A holder of currency difference data.
 */
public final class CurrencyDifferenceEntry implements Serializable {

  private final Month month;
  private final IdentifiableView profitCenter;
  private final FinancialAreaTreeDataNode financialArea;
  private final IdentifiableView valuationLevel;
  private final IdentifiableView partner;
  private final IdentifiableView transactionType;
  private final DisplayCurrencyTreeDataNode displayCurrency;
  private final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;


  private final long masterAccountDisplayCurrencyOfTransactionCurrencyValue;
  private final double calculatedRate;
  private final long masterAccountDisplayCurrencyValue;


  private final double endRate;
  private final long endRateValue;
  private final long difference;

  /**
   * Fields the builder never set arrive as null, 0 or false; nothing is validated here.
   */
  public CurrencyDifferenceEntry(final Builder builder) {
    month = builder.month;
    financialArea = builder.financialArea;
    profitCenter = builder.profitCenter;
    valuationLevel = builder.valuationLevel;
    partner = builder.partner;
    transactionType = builder.transactionType;
    // The storno flag flips the sign of all four amounts, and only of them. Example:
    // displayCurrencyValue 1500 and difference 20 with the flag set are stored as -1500 and -20,
    // while calculatedRate 1.25 stays 1.25. Long.MIN_VALUE times -1 stays Long.MIN_VALUE through
    // overflow.
    final long sign = builder.consolidationUnitStornoReference ? -1 : 1;
    masterAccountDisplayCurrencyOfTransactionCurrencyValue = sign * builder.displayCurrencyOfTransactionCurrencyValue;
    calculatedRate = builder.calculatedRate;
    masterAccountDisplayCurrencyValue = sign * builder.displayCurrencyValue;
    this.endRate = builder.periodEndRate;
    this.endRateValue = sign * builder.endRateValue;
    this.difference = sign * builder.difference;
    displayCurrencyOfTransactionCurrency = builder.displayCurrencyOfTransactionCurrency;
    displayCurrency = builder.displayCurrency;
  }

  /**
   * Returned as IdentifiableView although stored as DisplayCurrencyTreeDataNode. Callers that need
   * the tree node must cast back, as SplitUpCurrencyTracker does with the transaction-currency
   * getter.
   */
  public IdentifiableView getDisplayCurrency() {
    return displayCurrency;
  }

  public IdentifiableView getDisplayCurrencyOfTransactionCurrency() {
    return displayCurrencyOfTransactionCurrency;
  }

  public long getMasterAccountDisplayCurrencyOfTransactionCurrencyValue() {
    return masterAccountDisplayCurrencyOfTransactionCurrencyValue;
  }

  public long getMasterAccountDisplayCurrencyValue() {
    return masterAccountDisplayCurrencyValue;
  }

  /**
   * With invert set, returns the reciprocal, but a zero rate is returned as 0 instead of infinity.
   * Example: 1.25 inverted gives 0.8.
   */
  public double getCalculatedRate(final boolean invert) {
    if (invert && calculatedRate != 0) {
      return 1.0 / calculatedRate;
    }
    return calculatedRate;
  }

  public Month getMonth() {
    return month;
  }

  public FinancialAreaTreeDataNode getFinancialArea() {
    return financialArea;
  }

  public IdentifiableView getProfitCenter() {
    return profitCenter;
  }

  public IdentifiableView getValuationLevel() {
    return valuationLevel;
  }

  public IdentifiableView getPartner() {
    return partner;
  }

  public IdentifiableView getTransactionType() {
    return transactionType;
  }

  public long getEndRateValue() {
    return endRateValue;
  }

  /**
   * Same inversion rule as getCalculatedRate: endRate 2.0 inverted gives 0.5, and 0 stays 0.
   */
  public double getEndRate(final boolean invert) {
    if (invert && endRate != 0) {
      return 1.0 / endRate;
    }
    return endRate;
  }

  public long getDifference() {
    return difference;
  }


  /**
   * Mutable collector for the entry's values. Each build copies the current values, so the builder
   * can be changed and reused without affecting entries already built.
   */
  public static class Builder {
    private Month month;
    private FinancialAreaTreeDataNode financialArea;
    private IdentifiableView profitCenter;
    private IdentifiableView valuationLevel;
    private IdentifiableView partner;
    private IdentifiableView transactionType;
    private DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
    private DisplayCurrencyTreeDataNode displayCurrency;
    private long displayCurrencyOfTransactionCurrencyValue;
    private long displayCurrencyValue;
    private double calculatedRate;
    private double periodEndRate;
    private long endRateValue;
    private long difference;
    private boolean consolidationUnitStornoReference;

    public Builder setDisplayCurrencyOfTransactionCurrencyValue(final long displayCurrencyOfTransactionCurrencyValue) {
      this.displayCurrencyOfTransactionCurrencyValue = displayCurrencyOfTransactionCurrencyValue;
      return this;
    }

    public Builder setDisplayCurrencyOfTransactionCurrency(final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency) {
      this.displayCurrencyOfTransactionCurrency = displayCurrencyOfTransactionCurrency;
      return this;
    }

    public Builder setDisplayCurrency(final DisplayCurrencyTreeDataNode displayCurrency) {
      this.displayCurrency = displayCurrency;
      return this;
    }

    public Builder setDisplayCurrencyValue(final long displayCurrencyValue) {
      this.displayCurrencyValue = displayCurrencyValue;
      return this;
    }

    public Builder setCalculatedRate(final double calculatedRate) {
      this.calculatedRate = calculatedRate;
      return this;
    }

    public Builder setMonth(final Month month) {
      this.month = month;
      return this;
    }

    public Builder setFinancialArea(final FinancialAreaTreeDataNode financialArea) {
      this.financialArea = financialArea;
      return this;
    }

    public Builder setProfitCenter(final IdentifiableView profitCenter) {
      this.profitCenter = profitCenter;
      return this;
    }

    public Builder setValuationLevel(final IdentifiableView valuationLevel) {
      this.valuationLevel = valuationLevel;
      return this;
    }

    public Builder setPartner(final IdentifiableView partner) {
      this.partner = partner;
      return this;
    }

    public Builder setTransactionType(final IdentifiableView transactionType) {
      this.transactionType = transactionType;
      return this;
    }

    public Builder setEndRateValue(final long endRateValue) {
      this.endRateValue = endRateValue;
      return this;
    }

    public Builder setPeriodEndRate(final double periodEndRate) {
      this.periodEndRate = periodEndRate;
      return this;
    }

    public Builder setDifference(final long difference) {
      this.difference = difference;
      return this;
    }

    /**
     * Despite the name this is a setter. Passing true makes the built entry store all four amounts
     * with the opposite sign.
     */
    public Builder isConsolidationUnitStornoReference(final boolean isConsolidationUnitStornoReference) {
      this.consolidationUnitStornoReference = isConsolidationUnitStornoReference;
      return this;
    }

    /**
     * Creates a new entry on each call; setter calls made afterwards do not reach entries already
     * built.
     */
    public CurrencyDifferenceEntry build() {
      return new CurrencyDifferenceEntry(this);
    }
  }
}
