package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;

import ln.imdb.Persistent;

/**
 * Hook for elements whose values change through booking entries. By default every entry is handled
 * and handling does nothing, so implementers override doHandleRequired to act and isHandleRequired
 * to filter.
 */
@Persistent
public interface BookingEntryOptimizationDetailHandler {

    enum OptimizationReason {
        
        /**
         * a booking entry was created
         */
        BOOKING_ENTRY_CREATED,

        /**
         * a booking entry was deleted
         */
        BOOKING_ENTRY_DELETED,

        /**
         * a booking entry was created and this implementer is affected through the transmission of the value on behalf
         * of a child
         */
        CHILD_UPDATED_BY_BOOKING_CREATION,

        /**
         * a booking entry was deleted and this implementer is affected through the transmission of the value on behalf
         * of a child
         */
        CHILD_UPDATED_BY_BOOKING_DELETION;
    }

    default boolean isHandleRequired(@SuppressWarnings("unused") BookingEntry bookingEntry) {
        return true;
    }

    /**
     * The filter runs first, and doHandleRequired is skipped for entries it rejects; override the
     * two parts rather than this method.
     */
    default void handleRequired(OptimizationReason reason, BookingEntry bookingEntry,
            AbstractConsolidatableElement currentHolder) {

        if (isHandleRequired(bookingEntry)) {
            doHandleRequired(reason, bookingEntry, currentHolder);
        }
    }

    default void doHandleRequired(@SuppressWarnings("unused") OptimizationReason reason,
            @SuppressWarnings("unused") BookingEntry bookingEntry,
            @SuppressWarnings("unused") AbstractConsolidatableElement currentHolder) {
    }

}
