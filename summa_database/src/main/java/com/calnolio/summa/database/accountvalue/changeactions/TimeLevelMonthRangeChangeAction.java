/*
 * Shifts every stored value of a time level when its month range gets a new first month. The
 * offset is computed once at construction from the range as it stands then. execute applies it to
 * each value and reports each value's holder as changed.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.AbstractPersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.Iterator;

public class TimeLevelMonthRangeChangeAction extends AbstractAVABChangeAction {

	private final TimeLevel timeLevel;
	private final int monthOffset;

	public TimeLevelMonthRangeChangeAction(TimeLevel timeLevel, Month newFirstMonth) {
		super(false);

		this.timeLevel = timeLevel;
		// The difference is taken before the time level's range is changed; building the action
		// later would measure against whatever range the level has by then.
		int currentFirstMonthDistanceFromEpoch = newFirstMonth.subtract(this.timeLevel.getMonthRange().getFirstMonth());
		this.monthOffset = currentFirstMonthDistanceFromEpoch;
	}

	@Override
	public void execute() {
		Iterator<AbstractPersistentValue> values = ValueDatabaseFacade.getAllTimeLevelValues(timeLevel );
		while (values.hasNext()) {
			AbstractPersistentValue currentValue = values.next();
			// Each value is shifted by the same offset, so values keep their positions relative to
			// each other.
			currentValue.shiftOffset(monthOffset);
			reportConsolidatableChange(currentValue.getFinancialValueHolder());
		}

	}
}
