/*
 * Holds the exchange rate changes found for one time level and currency conversion, split into
 * end, year-to-date and average rates, each a month-sorted map from month to new rate. The
 * financial areas using the conversion are resolved once in the constructor.
 * RateChangeContextInitiator calls the package-private add methods, and callers then read the
 * first and last changed months across all three kinds, or the derived index of the last changed
 * month. That index is cached on its first call, so it reflects only changes added before then.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import ln.base_util.IteratorUtil;

public class RateChangeContext extends AVUpdateEnhancer.Context {

  private final TimeLevel timeLevel;
  private final CurrencyConversion currencyConversion;
  private final Set<FinancialArea> affectedFinancialAreas;

  private final RateChanges endRateChanges = new RateChanges();
  private final RateChanges yearToDateRateChanges = new RateChanges();
  private final RateChanges averageRateChanges = new RateChanges();

  /**
   * -2 marks "not computed yet" because -1 is a valid result meaning nothing changed.
   */
  private static final int UNSET_INDEX = -2;
  private int lastChangedMonthIndex = UNSET_INDEX;

  public RateChangeContext(TimeLevel timeLevel, CurrencyConversion currencyConversion) {
    this.timeLevel = timeLevel;
    this.currencyConversion = currencyConversion;
    this.affectedFinancialAreas = IteratorUtil
        .buildSet(ConsolidatableElementServerUtil.getFinancialAreasUsingCurrencyConversion(
            currencyConversion));
  }

  public Set<FinancialArea> getAffectedFinancialAreas() {
    return affectedFinancialAreas;
  }

  public RateChanges getEndRateChanges() {
    return endRateChanges;
  }

  public RateChanges getYearToDateRateChanges() {
    return yearToDateRateChanges;
  }

  public RateChanges getAverageRateChanges() {
    return averageRateChanges;
  }

  public TimeLevel getTimeLevel() {
    return timeLevel;
  }

  public CurrencyConversion getCurrencyConversion() {
    return currencyConversion;
  }

  /**
   * Earliest month over the three kinds, skipping kinds with no change; empty when no kind has a
   * change.
   */
  public Optional<Month> calculateFirstChangedMonth() {
    return Stream
        .of(endRateChanges.getFirstChangedMonth(), averageRateChanges.getFirstChangedMonth(),
            yearToDateRateChanges.getFirstChangedMonth())
        .filter(Objects::nonNull)
        .min((o1, o2) -> o1.compareTo(o2));
  }

  public Optional<Month> calculateLastChangedMonth() {
    return Stream
        .of(endRateChanges.getLastChangedMonth(), averageRateChanges.getLastChangedMonth(),
            yearToDateRateChanges.getLastChangedMonth())
        .filter(Objects::nonNull)
        .max((o1, o2) -> o1.compareTo(o2));
  }

  /**
   * Gets the index after the last changed month within the time level's month range, capped
   * at the index of its last month, or -1 if nothing changed. Computed once and then cached.
   */
  public int getLastChangedMonthIndex() {
    if (this.lastChangedMonthIndex != UNSET_INDEX) {
      return this.lastChangedMonthIndex;
    }
    lastChangedMonthIndex = -1;
    // Example: in a 12-month range with the last change at index 4 the result is 5, the index
    // after it; a change in the last month gives 12, which is capped to 11 below.
    calculateLastChangedMonth().ifPresent(month ->
        lastChangedMonthIndex = this.timeLevel.getMonthRange().indexOf(month) + 1
    );
    int lastMonthIndex = this.timeLevel.getMonthRange()
        .indexOf(this.timeLevel.getMonthRange().getLastMonth());
    if (lastMonthIndex < lastChangedMonthIndex) {
      lastChangedMonthIndex = lastMonthIndex;
    }
    return lastChangedMonthIndex;
  }

  void addAverage(Month month, double rate) {
    getAverageRateChanges().add(month, rate);
  }

  void addEnd(Month month, double rate) {
    getEndRateChanges().add(month, rate);
  }

  void addYearToDate(Month month, double rate) {
    getYearToDateRateChanges().add(month, rate);
  }

  boolean isEndAndYearToDateEmpty() {
    return getEndRateChanges().isEmpty() && getYearToDateRateChanges().isEmpty();
  }

  boolean isAverageEmpty() {
    return getAverageRateChanges().isEmpty();
  }

  boolean isYearToDateEmpty() {
    return getYearToDateRateChanges().isEmpty();
  }

  Set<Month> getAverageMonths() {
    return getAverageRateChanges().months();
  }

  Set<Month> getYearToDateMonths() {
    return getYearToDateRateChanges().months();
  }

  double getAverageRate(Month month) {
    return getAverageRateChanges().rate(month);
  }

  /**
   * Changes of one rate kind keyed by month in ascending order; adding the same month again
   * replaces its rate.
   */
  public static class RateChanges {

    private final SortedMap<Month, Double> changes = new TreeMap<>();

    public Month getFirstChangedMonth() {
      return changes.isEmpty() ? null : changes.firstKey();
    }

    public Month getLastChangedMonth() {
      return changes.isEmpty() ? null : changes.lastKey();
    }

    public boolean isEmpty() {
      return changes.isEmpty();
    }

    void add(Month month, double rate) {
      changes.put(month, rate);
    }

    Set<Month> months() {
      // Returns the map's live key view, in month order.
      return changes.keySet();
    }

    double rate(Month month) {
      // The month must be one of months(); for any other month get returns null, and unboxing it
      // throws NullPointerException.
      return changes.get(month);
    }
  }
}
