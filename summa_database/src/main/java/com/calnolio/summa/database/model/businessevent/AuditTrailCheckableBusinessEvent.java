package com.calnolio.summa.database.model.businessevent;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;

/**
 * A business event whose bookings are checked against the audit trail: for its valuation level
 * delta, in the months of its range.
 */
public interface AuditTrailCheckableBusinessEvent {

	BusinessEvent getBusinessEvent();

	ValuationLevelDelta getValuationLevelDelta();

	MonthRange getMonthRange();
}
