/*
 * Collects the BookingEntry instances of one row and marks the row as one holding values.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.summa.database.model.businessevent.BookingEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultBusinessEventBookingEntryRow implements DefaultBusinessEventRowCapable {

    private final List<BookingEntry> bookingEntries = new ArrayList<>();

    /**
     * Returns a read-only view, so later adds show through it but callers cannot change the list.
     */
    public List<BookingEntry> getBookingEntries() {
        return Collections.unmodifiableList(bookingEntries);
    }

    @Override
    public void add(DefaultBusinessEventEntryCapable defaultBusinessEventEntry) {
        if (defaultBusinessEventEntry instanceof BookingEntry) {
            bookingEntries.add((BookingEntry) defaultBusinessEventEntry);
        } else {
            throw new IllegalStateException("snh: You can only add booking entries! Probably a booking entry is associated with the same row index like a " +
                    "row not containing values!");
        }
    }

    @Override
    public RowType getRowType() {
        return RowType.WITH_VALUES;
    }
}
