package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

/**
 * CellMetaData variant with support for Timer (Seasonal Assistant)
 */
public interface SeasonalAssistentCellMetaData extends CellMetaData {

	/**
	 * determines if the timer should be active
	 *
	 * @return true if the timer for the given periodicity is active, false otherwise
	 */
	boolean isTargetArea(Cell cell, Periodicity periodicity);

	/**
	 * Sets the Values via the Timer for the given periodicity
	 */
	void setValues(Cell cell, Periodicity periodicity, FormValueContext context, double increments[]);
}
