/*
 * Pairs a parser ID with its assignment table context so both can be passed as one serializable
 * value; both fields are set once in the constructor and only read afterwards.
 */
package com.calnolio.summa.shared;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ExternalBookingDrillerParserAndAssignmentTableData implements Serializable {

	public ExternalBookingDrillerParserAndAssignmentTableData(final int parserID, final SuSaParserAssignmentTableContext context) {
		this.parserID = parserID;
		this.context = context;
	}

	public int getParserID() {
		return parserID;
	}

	public SuSaParserAssignmentTableContext getContext() {
		return context;
	}
	
	
	private final int parserID;
	private final SuSaParserAssignmentTableContext context;
}
