package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.List;

/**
 * An {@code Owner} for {@link CounterBooking}.
 */
public interface CounterBookingOwner extends ValueHolder {
    /**
     * @return The parent for this owner.
     */
    CounterBookingOwner getParentOwner();

    /**
     * @return The child owners.
     */
    List<CounterBookingOwner> getOwnerChildren();
}
