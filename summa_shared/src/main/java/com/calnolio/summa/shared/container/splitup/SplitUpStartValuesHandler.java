/*
 * Holds the start values of a split up. These are one ActualPlanningDifferenceValueHolder per
 * display currency, plus total, difference and remaining amounts and a selected display currency.
 * Holders are added through putValueHolder and read through a read-only view of the same map.
 * differsFromDisplayCurrency decides from the map's key set alone whether the stored values match
 * a selected currency. The scalar fields are plain getters and setters with no checks, starting at
 * zero and null.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SplitUpStartValuesHandler implements Serializable {

  private final Map<DisplayCurrencyTreeDataNode, ActualPlanningDifferenceValueHolder> valueHolders;
  /**
   * Read-only view backed by valueHolders, so it reflects every later putValueHolder call.
   */
  private final Map<DisplayCurrencyTreeDataNode, ActualPlanningDifferenceValueHolder> unmodifiableValueHolders;
  private long totalValue;
  private long differenceValue;
  private DisplayCurrencyTreeDataNode displayCurrency;
  private long remainingValue;

  public SplitUpStartValuesHandler() {
    valueHolders = new HashMap<DisplayCurrencyTreeDataNode, ActualPlanningDifferenceValueHolder>();
    unmodifiableValueHolders = Collections.unmodifiableMap(valueHolders);
  }

  Map<DisplayCurrencyTreeDataNode, ActualPlanningDifferenceValueHolder> getValueHolders() {
    return unmodifiableValueHolders;
  }

  void putValueHolder(final DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode,
                      final ActualPlanningDifferenceValueHolder valueHolder) {
    // HashMap keys use the equals and hashCode of DisplayCurrencyTreeDataNode, so a second put for
    // an equal currency replaces the earlier holder instead of adding one.
    valueHolders.put(displayCurrencyTreeDataNode, valueHolder);
  }

  long getRemainingValue() {
    return remainingValue;
  }

  void setRemainingValue(final long remainingValue) {
    this.remainingValue = remainingValue;
  }

  long getTotalValue() {
    return totalValue;
  }

  void setTotalValue(long totalValue) {
    this.totalValue = totalValue;
  }

  long getDifferenceValue() {
    return differenceValue;
  }

  void setDifferenceValue(final long differenceValue) {
    this.differenceValue = differenceValue;
  }

  void setDisplayCurrency(final DisplayCurrencyTreeDataNode selectedDisplayCurrency) {
    this.displayCurrency = selectedDisplayCurrency;
  }

  DisplayCurrencyTreeDataNode getDisplayCurrency() {
    return displayCurrency;
  }

  /**
   * @return true if the splitup values available in this handler differ from the selected display currency
   */
  boolean differsFromDisplayCurrency(final DisplayCurrencyTreeDataNode selectedDisplayCurrency) {
    // The result depends only on the number of stored currencies. More than one is always true,
    // none is false, and exactly one is true unless it equals the selected currency. Example: keys
    // {EUR} with EUR selected give false, and keys {EUR, USD} give true whatever is selected.
    final Set<DisplayCurrencyTreeDataNode> displayCurrencyTreeDataNodes = valueHolders.keySet();
    if (displayCurrencyTreeDataNodes.size() > 1) {
      return true;
    }
    if (displayCurrencyTreeDataNodes.size() == 1) {
      // The assertion runs only when assertions are enabled. It checks the one-key case only, so a
      // placeholder currency passes unchecked when the map has zero or several keys.
      assert !selectedDisplayCurrency.isDefaultDisplayCurrencyPlaceHolder() :
          "FAIL: Placeholder display currency must be converted before to normal display currency!";
      return !selectedDisplayCurrency.equals(displayCurrencyTreeDataNodes.iterator().next());
    }
    return false;
  }

  /**
   * Immutable pair of long amounts for one currency key: one in the split up display currency and
   * one in the display currency of the transaction currency.
   */
  public static class ActualPlanningDifferenceValueHolder implements Serializable {
    private final long splitUpDisplayCurrencyValue;
    private final long displayCurrencyOfTransactionCurrencyValue;

    public ActualPlanningDifferenceValueHolder(final long splitUpDisplayCurrencyValue,
                                               final long displayCurrencyOfTransactionCurrencyValue) {
      this.splitUpDisplayCurrencyValue = splitUpDisplayCurrencyValue;
      this.displayCurrencyOfTransactionCurrencyValue = displayCurrencyOfTransactionCurrencyValue;
    }

    public long getActualPlanningDifferenceValueForSplitUpDisplayCurrency() {
      return splitUpDisplayCurrencyValue;
    }

    public long getActualPlanningDifferenceValueForDisplayCurrencyOfTransactionCurrency() {
      return displayCurrencyOfTransactionCurrencyValue;
    }
  }

}
