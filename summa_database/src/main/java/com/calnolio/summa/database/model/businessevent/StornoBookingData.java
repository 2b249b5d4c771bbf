/*
 * Subtypes AdditionalBookingData without adding members, so implementers are typed distinctly.
 */
package com.calnolio.summa.database.model.businessevent;

public interface StornoBookingData extends AdditionalBookingData {
}
