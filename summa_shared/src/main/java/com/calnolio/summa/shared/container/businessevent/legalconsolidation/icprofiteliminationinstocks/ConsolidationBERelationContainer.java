/*
 * Holds one relation between a base and a target valuation level, with a quote and a list of value
 * entries, and sums those entries for a period with optional scaling. The constructor passes the
 * level pair, the profit-additions value and three factors to the parent class. The entry list is
 * filled by addProfitAdditionsValueEntryContainer, replaced by updateEntriesBy, and cleared or
 * reshaped entry by entry through clearAllValues and fitToTimeLevelMonthRange. getValueEntriesSum
 * reads each entry for one period and, when scaling is asked for, multiplies it by the quote, the
 * inherited profit-additions value and a factor before rounding.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.MediaDocumentDataProvider;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ConsolidationBERelationContainer extends ConsolidationConfigRelationContainer implements
    Serializable, MediaDocumentDataProvider {

  /**
   * Within this class the list is changed only by the add, clear and updateEntriesBy methods; the
   * getter hands it out through CollectionUtil.
   */
  private final List<DefaultConsolidationValueEntryContainer> profitAdditionsValueEntries =
      new ArrayList<DefaultConsolidationValueEntryContainer>();

  /**
   * The constructor stores the quote as given, so a 0 passed there is kept; only setQuote turns 0
   * into 1.
   */
  private double quote;

  private MediaDocument mediaDocument;

  public ConsolidationBERelationContainer(IdentifiableView baseValuationLevel,
      IdentifiableView targetValuationLevel, double quote, double profitAdditionsValue,
      double assetBalanceFactor, double liabilityBalanceFactor, double assetGuVFactor) {
    super(baseValuationLevel, targetValuationLevel, profitAdditionsValue, assetBalanceFactor,
        liabilityBalanceFactor, assetGuVFactor);
    this.quote = quote;
  }

  public List<DefaultConsolidationValueEntryContainer> getProfitAdditionsValueEntries() {
    return CollectionUtil.unmodifiableList(profitAdditionsValueEntries);
  }

  public void addProfitAdditionsValueEntryContainer(DefaultConsolidationValueEntryContainer dcvec) {
    profitAdditionsValueEntries.add(dcvec);
  }

  public void clearProfitAdditionsValueEntryContainers() {
    profitAdditionsValueEntries.clear();
  }

  /**
   * Calls the overload with factor 1, so no rounding happens unless withQuote or
   * withProfitAdditionsConfigValue is set.
   */
  public Long getValueEntriesSum(Period timeLevel, boolean withQuote,
      boolean withProfitAdditionsConfigValue, boolean roundFinancialAmounts) {
    return getValueEntriesSum(timeLevel, withQuote, withProfitAdditionsConfigValue, 1d,
        roundFinancialAmounts);
  }

  public Long getValueEntriesSum(Period timeLevel, boolean withQuote,
      boolean withProfitAdditionsConfigValue, double factor, boolean roundFinancialAmounts) {
    long result = 0;
    for (DefaultConsolidationValueEntryContainer e : profitAdditionsValueEntries) {
      Long value = e.getValue(timeLevel);
      // An entry with no value for the period counts as 0.
      if (value == null) {
        value = 0L;
      }
      // When nothing would scale the value, it is added unrounded. Example: value 1000, quote 0.5,
      // profit-additions value 0.2, factor 1 and both flags set gives 1000 * 0.5 * 0.2 * 1 = 100
      // before legacyRound.
      if (withProfitAdditionsConfigValue || withQuote || factor != 1d) {
        // A null inherited profit-additions value becomes 0, so with
        // withProfitAdditionsConfigValue set every entry adds 0.
        double serviceProfitValue =
            (getProfitAdditionsValue() == null) ? 0 : getProfitAdditionsValue();
        value =
            MathUtil.legacyRound(value * (withQuote ? quote : 1) * (withProfitAdditionsConfigValue
                ? serviceProfitValue : 1) * factor, roundFinancialAmounts);
      }
      result += value;
    }
    // The total is a primitive long, so an empty entry list returns 0 rather than null.
    return result;
  }

  public void clearAllValues() {
    for (DefaultConsolidationValueEntryContainer e : profitAdditionsValueEntries) {
      e.clearValues();
    }
  }

  public void fitToTimeLevelMonthRange(Period[] timeLevels) {
    for (DefaultConsolidationValueEntryContainer e : profitAdditionsValueEntries) {
      e.fitToTimeLevelMonthRange(timeLevels);
    }
  }

  public double getQuote() {
    return quote;
  }

  /**
   * With a 0 quote, every sum taken with withQuote set would be 0.
   */
  public void setQuote(double quote) {
    // avoid 0.0 quote
    this.quote = quote == 0d ? 1d : quote;
  }

  @Override
  public MediaDocument getMediaDocument() {
    return mediaDocument;
  }

  @Override
  public void setMediaDocument(MediaDocument mediaDocument) {
    this.mediaDocument = mediaDocument;
  }

  public void updateEntriesBy(ConsolidationRelationContainer updateContainer) {
    // We're keeping the old quote
    profitAdditionsValueEntries.clear();
    // The entry objects are added by reference, so this container shares them with the update
    // container.
    profitAdditionsValueEntries.addAll(updateContainer.getEntryDefaultContainers());
  }
}
