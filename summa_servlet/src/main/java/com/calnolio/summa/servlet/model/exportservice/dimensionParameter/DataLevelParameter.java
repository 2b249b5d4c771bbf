/*
 * Describes one tagged data level, together with the list of months the export may use for it.
 */
package com.calnolio.summa.servlet.model.exportservice.dimensionParameter;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

public class DataLevelParameter extends DimensionParameter {
	
	private final Month[] usableMonthes;
	
	public DataLevelParameter(TimeLevel dataLevel, String gmt) {
		super(dataLevel.getObjectID(), dataLevel.getNameAsString(), gmt);

		MonthRange monthRange = dataLevel.getMonthRange();
		Month firstMonth;
		Month lastMonth;

		// For an actual level the stored month range is used as it is. For any other level, the
		// first month is replaced by firstMonth.createMonth(1) and the range is rebuilt up to the
		// unchanged last month.
		if (dataLevel instanceof ActualTimeLevel) {
			firstMonth = monthRange.getFirstMonth();
			lastMonth = monthRange.getLastMonth();
		} else {
			firstMonth = monthRange.getFirstMonth().createMonth(1);
			lastMonth = monthRange.getLastMonth();
			monthRange = PeriodFactory.createMonthRange(firstMonth, lastMonth);
		}
		// Every month of the chosen range, from first to last.
		this.usableMonthes = monthRange.toArray();
	}

	public Month[] getUsableMonthes() {
		return usableMonthes;
	}

	
}
