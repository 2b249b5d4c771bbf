/*
 * Holds a booking amount as a long, an optional comment and an optional map from transaction
 * currency OID to historical rate. Containers are summed with add, which also folds their rates
 * into value-weighted averages, and the setters return this so calls can be chained. The rates map
 * stays null until a rate is set or copied in. In equals a null map and an empty map count as the
 * same, and hashCode leaves the rates out so that rule cannot break the hash contract. getToolTip
 * returns a German hint only while rates are present.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BookingValueContainer implements Serializable {

  public BookingValueContainer(BookingValueContainer other) {
    this.value = other.value;
    this.comment = other.comment;
    // The rates map is copied, so the two containers never share it; an empty source map leaves
    // null here.
    this.historicalRates =
        other.hasHistoricalRates() ? new LinkedHashMap<>(other.getHistoricalRates()) : null;
  }

  public BookingValueContainer() {
  }

  public BookingValueContainer(long value, @Nullable String comment) {
    this(value, comment, null);
  }

  public BookingValueContainer(long value) {
    this(value, null);
  }

  public BookingValueContainer(@Nullable String comment) {
    this(0, comment);
  }

  public BookingValueContainer(
      long value, @Nullable String comment, @Nullable Map<@NotNull Long, @NotNull Double> rates) {
    this.value = value;
    this.comment = comment;
    // Copies the given map into a LinkedHashMap, which keeps its iteration order and detaches it
    // from the caller's map.
    this.historicalRates = rates == null ? null : new LinkedHashMap<>(rates);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BookingValueContainer that = (BookingValueContainer) o;

    if (value != that.value) {
      return false;
    }
    return Objects.equals(comment, that.comment) && hasSameHistoricalRates(that);
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit value into an int the same way Long.hashCode does.
    int result = (int) (value ^ (value >>> 32));
    result = 31 * result + (comment != null ? comment.hashCode() : 0);
    return result;
  }

  private long value;
  private Map<@NotNull Long, @NotNull Double> historicalRates;
  private String comment;

  public BookingValueContainer setValue(long value) {
    this.value = value;
    return this;
  }

  public BookingValueContainer setHistoricalRate(long transactionCurrencyOID, Double value) {
    // The map is created on the first rate, so a container built without rates carries null.
    if (historicalRates == null) {
      historicalRates = new LinkedHashMap<>();
    }
    historicalRates.put(transactionCurrencyOID, value);
    return this;
  }

  /**
   * Adds other into this. A non-null comment from other replaces ours. Rates present on both sides
   * are merged as an average weighted by value. For example, 100 at 1.2 plus 300 at 1.0 gives (120
   * + 300) / 400 = 1.05. If the two values sum to zero, our rate is kept.
   */
  public void add(@NotNull BookingValueContainer other) {
    if (other.getComment() != null) {
      this.comment = other.getComment();
    }
    // Three cases: other has no rates (nothing changes), only other has rates (they are copied),
    // or both have rates (merged key by key). During the merge, a key found only in other is put
    // in with other's rate unchanged.
    if (!other.hasHistoricalRates()) {
      // no historical rates to add
    } else if (!this.hasHistoricalRates()) {
      this.historicalRates = new LinkedHashMap<>(other.historicalRates);
    } else {
      other.historicalRates.forEach(
          (transactionCurrencyOID, rateOfOther) ->
              this.historicalRates.merge(
                  transactionCurrencyOID,
                  rateOfOther,
                  (rateOfThis, value) ->
                      this.value + other.value == 0
                          ? rateOfThis
                          : (rateOfThis * this.value + value * other.value)
                              / (this.value + other.value)));
    }
    // The value is added only after the merge because the weighting lambda reads this.value as the
    // amount before adding; adding first would count other's value twice in the weights.
    this.value += other.getValue();
  }

  public BookingValueContainer setComment(@Nullable String comment) {
    this.comment = comment;
    return this;
  }

  public long getValue() {
    return value;
  }

  @NotNull
  public Optional<@NotNull Double> getHistoricalRate(@NotNull Long transactionCurrencyOID) {
    // A missing key, or no map at all, gives an empty Optional rather than null.
    return (historicalRates != null && historicalRates.containsKey(transactionCurrencyOID))
        ? Optional.of(historicalRates.get(transactionCurrencyOID))
        : Optional.empty();
  }

  public Map<Long, Double> getHistoricalRates() {
    // With no map this returns a new empty map that is not stored, so writing to it changes
    // nothing here; otherwise the live map is returned.
    return historicalRates == null ? new HashMap<>() : historicalRates;
  }

  public boolean hasHistoricalRates() {
    return historicalRates != null && !historicalRates.isEmpty();
  }

  public void clearHistoricalRates() {
    historicalRates = null;
  }

  public String getComment() {
    return comment;
  }

  public Data<UIName> getToolTip() {
    return hasHistoricalRates() ? UIName.DE("Umrechnung mit historischen Kursen") : UIName.NIL;
  }

  private boolean hasSameHistoricalRates(@NotNull BookingValueContainer that) {
    // The same reference, which includes both maps being null, counts as equal; after that a null
    // map matches only an empty one before plain map equality is used.
    if (this.historicalRates == that.historicalRates) {
      return true;
    }
    if (this.historicalRates == null) {
      return that.historicalRates.isEmpty();
    }
    if (that.historicalRates == null) {
      return this.historicalRates.isEmpty();
    }
    return Objects.equals(historicalRates, that.historicalRates);
  }
}
