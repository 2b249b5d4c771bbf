/*
 * Exposes a non-null booking valuation level type; ConsolidationUnitGroupAuto supplies a default
 * returning CONSOLIDATION_BOOKING.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import org.jetbrains.annotations.NotNull;

public interface BookingEntryValuationLevelTypeHolder {
	
	@NotNull
	BookingValuationLevelType getBookingValuationLevelType();
}
