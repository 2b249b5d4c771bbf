/*
 * Supplies a row's booking data container without going through the panel model.
 */
package com.calnolio.summa.client.widgets.accounteditor;

import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;

public interface ContainerDelegate {
  BookingDataDetailContainer getBookingDataDetailContainer();
}
