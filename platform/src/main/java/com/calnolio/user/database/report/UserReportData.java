package com.calnolio.user.database.report;

import java.util.List;

import ln.base_data.time.interval.DateInterval;
import ln.xml.LNElement;

/**
 * A report a user keeps for himself: the booking range and the valuation levels it was made for,
 * written to XML with the model.
 */
public interface UserReportData {

	/** The range of booking dates the report covers. */
	DateInterval getBookingRange();

	/** The object IDs of the valuation levels the report covers. */
	List<Long> getValuationLevelOIDs();

	void setValuationLevelOIDs(List<Long> valuationLevelOIDs);

	/** The report as an element with the given tag. */
	LNElement getXMLElement(String tag);
}
