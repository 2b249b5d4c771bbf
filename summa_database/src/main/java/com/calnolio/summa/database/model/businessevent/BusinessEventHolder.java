package com.calnolio.summa.database.model.businessevent;

import java.util.Set;

/**
 * Business event holder.
 *
 */
public interface BusinessEventHolder
{
    /**
     * Get all business events associated with this object.
     *
     * @return All business events
     */
    Set<BusinessEvent> getAllBusinessEvents();
}
