/*
 * Lets an implementor report cheaply whether it has no booking entries.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter;

public interface BookingEntryInformationQuicklyProvidable {

	boolean hasNoBookingEntry();
}
