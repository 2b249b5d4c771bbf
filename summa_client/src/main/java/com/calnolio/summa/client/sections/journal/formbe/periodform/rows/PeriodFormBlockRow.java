package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

/**
 * Rows in period forms are capable of aggregating their values over periods.
 */
public interface PeriodFormBlockRow extends FormBlockRow {
	/**
	 * Returns the editor for the period columns of this row.
	 *
	 * @param editable selects the use case the editor is requested for
	 * @return the editor or null, if editor doesn't support given usecase
	 */
	Editor getPeriodColumnEditor(boolean editable);

	/**
	 * Returns the aggregator that combines the values of this row over periods.
	 */
	PeriodAggregator getAggregator();

	/**
	 * Returns the value of this row at the given time.
	 *
	 * @param context form value context
	 * @param month   the point in time
	 * @return the value of the row at monthIndex
	 */
	FormValue getValue(FormValueContext context, Month month, boolean percentage);

	/**
	 * Tries to set the value of this row at the given time. The result depends on the implementation.
	 * Always returns false, if the value cannot be set (e.g., if the row does not have an editor for the value,
	 * or if the row aggregates its values).
	 *
	 * @param context form value context
	 * @param month   the point in time
	 * @param percentage if the value is a relative value
	 * @param value   the value to set
	 * @return        true, if the value has been set, else false (see above)
	 */
	boolean setValue(FormValueContext context, Month month, boolean percentage, double value);

	/**
	 * Clears the cache of calculated values.
	 */
	void clearCache();
}
