/*
 * Picks a column's cell format from where the column's period lies relative to the first month of
 * its time level. Only a MasterCompareColumn whose context has a time level gets a time level
 * node. Other columns use the context's total period and always get DEFAULT.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

public class TimeLevelColumnGroupFormatter extends Formatter.Default {

	private Column column;
	
	public TimeLevelColumnGroupFormatter(Column column) {
		this.column = column;
	}

	@Override
	public LNCellFormat getColumnFormat(FinancialViewConfigContext columnContext) {
		Period period = getColumnPeriod(columnContext);
		TimeLevelTreeDataNode timeLevel = getTimeLevelNode();
		
		// Example: the time level range starts in April. A period ending in March gives
		// ACTUAL_PERIOD, February to May gives LEADOVER_PERIOD, and April onward gives DEFAULT.
		if(timeLevel != null && !timeLevel.isActualTimeLevel()) {
			if (period.getLastMonth().before(timeLevel.getTimeLevelMonthRange().getFirstMonth())) {
				return MultiDimFormatModel.ACTUAL_PERIOD;
			} else if (period.getFirstMonth().before(timeLevel.getTimeLevelMonthRange().getFirstMonth())) {
				return MultiDimFormatModel.LEADOVER_PERIOD;
			}
		}
		
		return MultiDimFormatModel.DEFAULT;
	}
	

	private TimeLevelTreeDataNode getTimeLevelNode() {
		// Returns null when the column is not a MasterCompareColumn or its context has no time
		// level.
		if(column instanceof MasterCompareColumn && ((MasterCompareColumn) column).getColumnConfigContext().getTimeLevel() != null) {
			DimensionAccess da = DimensionAccess.getInstance();
			return da.getTimeLevel(((MasterCompareColumn) column).getColumnConfigContext().getTimeLevel().getObjectID());
		} else {
			return null;
		}
	}

	private Period getColumnPeriod(FinancialViewConfigContext columnContext) {
		if(column instanceof MasterCompareColumn) {
			// The period comes from the column's own month interval, converted to a lisa month
			// range.
			return LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(((MasterCompareColumn) column).getColumnConfigContext().getMonthInterval());
		} else {
			return columnContext.getTotalPeriod();
		}
	}
	
}
