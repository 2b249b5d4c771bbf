package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

/**
 * Business event operations that work through a BusinessEventDataContainer. generateDataContainer
 * exports the attributes, and update writes container values back.
 */
public interface TransactionTypeDependentBusinessEvent {

  /**
   * Returns if the {@link BusinessEvent} supports bookings with single counter bookings
   *
   * @return {@code true} if the {@link BusinessEvent} supports bookings with single counter bookings
   */
  boolean supportPlanningWithCounterBooking();

  /**
   * Creates a business event container
   *
   * @return container
   */
  BusinessEventDataContainer generateDataContainer();

  /**
   * Updates all attributes according to container values
   *
   * @param container the container holding the new values
   */
  void update(BusinessEventDataContainer container);
}
