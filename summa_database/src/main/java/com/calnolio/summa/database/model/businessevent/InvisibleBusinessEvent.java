package com.calnolio.summa.database.model.businessevent;

/**
 * interface for marking the invisible business
 * events.
 *
 */
public interface InvisibleBusinessEvent {
}
