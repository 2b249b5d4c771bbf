/*
 * Describes an organisation element that can activate value caching and carries a booking
 * valuation level. The default level is CONSOLIDATION_BOOKING unless an implementer overrides it,
 * and the element also exposes the consolidation area it targets.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import org.jetbrains.annotations.NotNull;

public interface ConsolidationUnitGroupAuto extends OrganisationElement, ValueCachingActivatable, BookingEntryValuationLevelTypeHolder
{
	@Override
	@NotNull
	default BookingValuationLevelType getBookingValuationLevelType()
	{
		return BookingValuationLevelType.CONSOLIDATION_BOOKING;
	}

	ConsolidationArea getTargetConsolidationArea();
}
