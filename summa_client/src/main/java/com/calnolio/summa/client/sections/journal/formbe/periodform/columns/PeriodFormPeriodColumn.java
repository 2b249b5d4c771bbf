package com.calnolio.summa.client.sections.journal.formbe.periodform.columns;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;

/**
 * A Period Column of the PeriodForm. Holds the Period and the periodicity which the column is representing.
 */
public class PeriodFormPeriodColumn extends PeriodFormColumn {
	//the concrete column Period
	private Period period;
	//the period can be very long. In order to cut it to fit the time level we need this property.
	//then we can visualize this fact to the user by some visual signs (stair like fashion in the 
	//column header)
	private Period timeLevelPeriod;
	private byte periodType;
	private boolean sumColumn;
	private ColumnFormat columnFormat;	
	private PeriodFormViewContext viewContext;
	
	public PeriodFormPeriodColumn(Period period,
			PeriodFormViewContext viewContext, boolean sumColumn) {
		this.viewContext = viewContext;
		this.period = period;
		// Computed once at construction, so later changes to the view context do not update it.
		this.periodType = viewContext.getPeriodType(period);
		this.sumColumn = sumColumn;
		
		//the time level period is cut to the maximum period of the period form
		Period max = viewContext.getMaximumPeriod();
		// Equals period when it lies wholly inside the form's maximum period, otherwise only their
		// intersection.
		if (max.contains(period.toMonthRange())) {
			//if max contains period then the period is totally included in the
			//timeLevel
			timeLevelPeriod = period;
		} else {
			//otherwise the period is overlapping the timeLevelPeriod
			//-> we want to show only the intersection rectangle part in the
			//stair like column header
			timeLevelPeriod = max.getInterSection(period.toMonthRange());
		}
	}

	@Override
	public Object getColumnLabel() {	
		return period.getShortNameAsObject();		
	}
	
	@Override
	public boolean isDesignColumn() {
		return false;
	}

	@Override
	public boolean isChartColumn() {
		// Sum columns are left out of charts.
		return !isSumColumn();
	}

	@Override
	public int getColumnLabelSpanning() {
		return 1;
	}
	
	@Override
	public ColumnFormat getColumnFormat() {
		// Computed lazily and cached, so view context settings changed after the first call are
		// not reflected.
		if (columnFormat == null) {
			this.columnFormat = computeColumnFormat();
		}
		return columnFormat;
	}
	

	public Period getPeriod() {
		return period;
	}
	
	public Periodicity getPeriodicity() {
		return period.getPeriodicity();
	}
	
	public Period getTimeLevelPeriod() {
		return timeLevelPeriod;
	}

	public byte getPeriodType() {
		return periodType;
	}
	
	public boolean isSumColumn() {
		return sumColumn;
	}
	
	

	private ColumnFormat computeColumnFormat() {
		
		
		DeviantYear deviantYear = viewContext.getPeriodicity().getDeviantYear();
		
		///////////////////////////////////////
		//1. compute border style
		
		byte boxBorderStyle;
		if (sumColumn) {
			//in any case a sum column has a border
			boxBorderStyle = ColumnFormat.BORDER_BLACK;
		} else if (viewContext.isShowQuarterSubTotalColumns() || 
				viewContext.isShowYearSubTotalColumns()) {
			//sub total columns are shown: only the end of a quarter which is no year end gets a border,
			//unless quarter sub totals are shown
			if (!viewContext.isShowQuarterSubTotalColumns() &&
					period.getPeriodicity().getDeviantYear().getQuarterPeriodicity().isCoarserThan(period.getPeriodicity()) &&
					period.getLastMonth().equals(period.toQuarterRange(deviantYear).getLastMonth()) &&
					!period.getLastMonth().equals(period.toYearRange(deviantYear).getLastMonth())) {
				boxBorderStyle = ColumnFormat.BORDER_BLACK;
			} else {
				boxBorderStyle = ColumnFormat.BORDER_BLASS_BLAU;
			}
		} else if (viewContext.getPeriod().getLastPeriod().equals(period)) {
			//the last period of the form has a border
			boxBorderStyle = ColumnFormat.BORDER_BLACK;
		} else {
			Periodicity yearPeriodicity = deviantYear.getYearPeriodicity();
	
			// The year end border applies only to columns finer than a year.
			if (yearPeriodicity.isCoarserThan(period.getPeriodicity()) &&
					period.getLastMonth().equals(period.toYearRange(deviantYear).getLastMonth())) {
				//the period ends with the year -> border
				boxBorderStyle = ColumnFormat.BORDER_BLACK;
			} else {
				boxBorderStyle = ColumnFormat.BORDER_BLASS_BLAU;
			}
		}
		
			
		
		//2. compute background style
		
		byte boxBackgroundStyle;
		if (sumColumn) {
			boxBackgroundStyle = ColumnFormat.BACKGROUND_LIGHT_BLUE;
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
			//we have a planning part
			boxBackgroundStyle = ColumnFormat.NOT_SET;
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
			//mixed actual and planning period
			boxBackgroundStyle = ColumnFormat.BACKGROUND_PATTERN_GRAY;
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
			//we have an actual part
			boxBackgroundStyle = ColumnFormat.BACKGROUND_LIGHT_GRAY;
		} else {
			// Only types 1 to 3 are known, and the unknown type is the message.
			throw new IllegalArgumentException(""+periodType);
		}
		
		
		return new ColumnFormat(boxBorderStyle, 
				boxBackgroundStyle, 
				true, 
				3);
	}

}
