package com.calnolio.summa.shared;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

/**
 * Lets callers skip data source combinations that were handled before. The check itself may fail
 * with ImportParseException.
 */
public interface CombinationAlreadyHandledChecker
{
	/**
	 * checks, if a {@link com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSourceCombination} was
	 * already handled.
	 * 
	 * @param combination the data source combination to check
	 * @return true if combination was already handled
	 */
	public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination combination)
			throws ImportParseException;
}
