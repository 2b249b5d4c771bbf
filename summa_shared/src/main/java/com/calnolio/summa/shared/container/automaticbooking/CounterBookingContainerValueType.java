/*
 * Defines the two value kinds a counter booking can apply to, each with a title, a byte code and
 * its own set of string keys. Each constant overrides the abstract getters, so callers take the
 * key for a setting from the value type in hand. Those keys are prefixed with SALDO or DELTA,
 * which keeps the two kinds' keys distinct. Each constant also names the
 * CounterBookingContainerType kinds it allows, and isCounterBookingDataAllowed checks against that
 * list.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Enumeration for counter booking related value types.
 */
public enum CounterBookingContainerValueType {

  /**
   * Saldo incl. period update Value Type.
   */
  SALDO_PERIODIC_UPDATE(UIText.DE("Saldo mit Periodenübertrag"), (byte) 2) {
    // Builds a fresh unmodifiable list on every call; for this constant it allows every type
    // except TYPE_PAYMENT_BOOKING, in declaration order.
    @Override
    public List<CounterBookingContainerType> getAppropriateCounterBookingContainerType() {
      List<CounterBookingContainerType> list = new ArrayList<CounterBookingContainerType>();
      list.add(CounterBookingContainerType.TYPE_INVESTMENT_BOOKING);
      list.add(CounterBookingContainerType.TYPE_ACCRUAL_BOOKING);
      list.add(CounterBookingContainerType.TYPE_SIMPLE_COUNTER_BOOKING);
      list.add(CounterBookingContainerType.TYPE_NO_BOOKING);
      list.add(CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION);
      return Collections.unmodifiableList(list);
    }

    // Key strings are returned exactly as written. Code reading or writing a setting must use the
    // same spelling, including the case and the missing KEY part in getParsetKey's result.
    @Override
    public String getPaymentModeKey() {
      return "SALDO_KEY_paymentMode";
    }

    @Override
    public String getParsetKey() {
      return "SALDO_partSet";
    }

    @Override
    public String getPartialPaymentListKey() {
      return "SALDO_KEY_partialPaymentList";
    }

    @Override
    public String getPeriodKey() {
      return "SALDO_KEY_period";
    }

    @Override
    public String getIsAutoRepeatKey() {
      return "SALDO_KEY_isAutoRepeat";
    }

    @Override
    public String getPercentageRepeatListKey() {
      return "SALDO_KEY_percentageRepeatList";
    }

    @Override
    public String getSpreadKey() {
      return "SALDO_KEY_spread";
    }

    @Override
    public String getBasePeriodModeKey() {
      return "SALDO_KEY_basePeriodMode";
    }
  },

  /**
   * Delta Verkehrszahl Value Type.
   */
  DELTA(UIText.DE("Verkehrszahl"), (byte) 1) {
    // Allows payment, simple counter booking, no booking and senior configuration, but not
    // investment or accrual booking.
    @Override
    public List<CounterBookingContainerType> getAppropriateCounterBookingContainerType() {
      List<CounterBookingContainerType> list = new ArrayList<CounterBookingContainerType>();
      list.add(CounterBookingContainerType.TYPE_PAYMENT_BOOKING);
      list.add(CounterBookingContainerType.TYPE_SIMPLE_COUNTER_BOOKING);
      list.add(CounterBookingContainerType.TYPE_NO_BOOKING);
      list.add(CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION);
      return Collections.unmodifiableList(list);
    }

    @Override
    public String getPaymentModeKey() {
      return "DELTA_KEY_paymentMode";
    }

    @Override
    public String getParsetKey() {
      return "DELTA_partset";
    }

    @Override
    public String getPartialPaymentListKey() {
      return "DELTA_KEY_partialPaymentList";
    }

    @Override
    public String getPeriodKey() {
      return "DELTA_KEY_period";
    }

    @Override
    public String getIsAutoRepeatKey() {
      return "DELTA_KEY_isAutoRepeat";
    }

    @Override
    public String getPercentageRepeatListKey() {
      return "DELTA_KEY_percentageRepeatList";
    }

    @Override
    public String getSpreadKey() {
      return "DELTA_KEY_spread";
    }

    @Override
    public String getBasePeriodModeKey() {
      return "DELTA_KEY_basePeriodMode";
    }
  };

  /**
   * Formatted by toString through DisplayDataFormatContextManager, so a constant's display string
   * is this title rather than its name.
   */
  private final UIText title;
  /**
   * Fixed byte per constant, 2 for SALDO_PERIODIC_UPDATE and 1 for DELTA; it differs from
   * ordinal(), which is 0 and 1.
   */
  private final byte valueType;

  /**
   * Initialisiert mit dem uebergebenen Wert von <code>title</code> und <code>valueType</code>.
   *
   * @param title     der Titel
   * @param valueType der Wert vom Type
   */
  CounterBookingContainerValueType(@NotNull UIText title, byte valueType) {
    this.title = title;
    this.valueType = valueType;
  }

  @Override
  public String toString() {
    return DisplayDataFormatContextManager.toDisplayString(title);
  }

  @NotNull
  public UIText getTitle() {
    return title;
  }

  public byte getValueType() {
    return valueType;
  }

  /**
   * Gibt <code>true</code> zurück, wenn die CounterBookingData dem erlaubten CounterBookingContainerType entspricht.
   *
   * @param type Counter Booking Container Type
   * @return true, wenn die CounterBookingData dem erlaubten CounterBookingContainerType entspricht
   */
  public final boolean isCounterBookingDataAllowed(CounterBookingContainerType type) {
    // Membership test against the constant's list, rebuilt on every call. For example,
    // DELTA.isCounterBookingDataAllowed(TYPE_ACCRUAL_BOOKING) is false, while
    // TYPE_SIMPLE_COUNTER_BOOKING is allowed for both constants. Null yields false, since neither
    // list contains null.
    return getAppropriateCounterBookingContainerType().contains(type);
  }

  /**
   * Every constant must implement this and each key getter below, so adding a constant means
   * supplying its own allowed types and key strings.
   */
  public abstract List<CounterBookingContainerType> getAppropriateCounterBookingContainerType();

  public abstract String getPaymentModeKey();

  public abstract String getParsetKey();

  public abstract String getPartialPaymentListKey();

  public abstract String getPeriodKey();

  public abstract String getIsAutoRepeatKey();

  public abstract String getPercentageRepeatListKey();

  public abstract String getSpreadKey();

  public abstract String getBasePeriodModeKey();
}
