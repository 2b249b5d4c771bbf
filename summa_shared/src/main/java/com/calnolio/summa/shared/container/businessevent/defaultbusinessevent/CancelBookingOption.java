/*
 * Lists the two ways a booking can be cancelled, after each month or cumulatively after the last
 * month, each with a German UI text.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum CancelBookingOption {
  AFTER_EACH_BOOKING_MONTH(UIText.DE("nach jedem Monat")),
  AFTER_LAST_BOOKING_MONTH(UIText.DE("kumuliert nach dem letzten Monat"));

  private final UIText text;

  CancelBookingOption(@NotNull UIText text) {
    this.text = text;
  }

  @Override
  public String toString() {
    // Shows the text formatted by DisplayDataFormatContextManager instead of the constant name.
    return DisplayDataFormatContextManager.toDisplayString(text);
  }
}
