package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.Translatable;
import ln.base_data.TranslatableObjectWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Column group for a single period, including period-dependent formatting of borders and labels
 * (e.g. quarter and year ends, subtotals in moving data views).
 */
public class PeriodColumnGroup extends DimColumnGroup {

	/**
	 * Null only for the all-periods group; the period checks below then return false.
	 */
	private Period period;
	private boolean isValueBased;
	private boolean isTotal;
	private boolean isAllPeriods;

	/**
	 * addColumns runs last, so anything it calls back on this group already sees the assigned
	 * fields.
	 */
	PeriodColumnGroup(Period period, boolean isTotal, boolean isValueBased,
	        FinancialViewConfigContext columnContext) {
		super(new PeriodDimObject(period));
		this.period = period;
		this.isValueBased = isValueBased;
		this.isTotal = isTotal;
		this.isAllPeriods = false;
		this.addColumns(columnContext);
	}

	/**
	 * Creates a PeriodColumnGroup without a fixed period that covers the periods of all columns in context. It is
	 * value-based, i.e. the period is taken from the respective column context.
	 */
	private PeriodColumnGroup(FinancialViewConfigContext columnContext) {
		// The base dimension object holds a null period. Each column's period comes from its value
		// context in getDimensionObject.
		super(new PeriodDimObject(null));
		this.period = null;
		this.isValueBased = true;
		this.isTotal = false;
		this.isAllPeriods = true;
		this.addColumns(columnContext);
	}

	static PeriodColumnGroup ofContext(FinancialViewConfigContext columnContext) {
		return new PeriodColumnGroup(columnContext);
	}

	public Period getPeriod() {
		return period;
	}

	@Override
	public DimObject getDimensionObject(AbstractFinancialViewColumnConfigContext context) {
		// The base object built in the constructor is fetched with a null context. For value-based
		// groups the period is then derived per column.
		PeriodDimObject dimObject = (PeriodDimObject) super.getDimensionObject(null);
		if (this.isValueBased) {
			// A value-based group needs a ValueFinancialViewColumnConfigContext here; any other
			// context type fails the cast.
			return new PeriodDimObject(this.createPeriod((ValueFinancialViewColumnConfigContext) context, dimObject));
		}
		return dimObject;
	}

	@Override
	@NotNull
	public Translatable getLabel(FinancialViewConfigContext columnContext) {
		// An all-periods group with one column shows that column's concrete period instead of the
		// group's null-period label.
		if (this.getColumnCount() == 1 && this.isAllPeriods()) {
			return TranslatableObjectWrapper.createSingleline(new PeriodDimObject(
			        columnContext.getFirstValueFinancialViewColumnContext().getPeriod()));
		}
		return super.getLabel(columnContext);
	}

	@Override
	protected Formatter createFormatter(Column column) {
		return new PeriodColumnFormatter(column);
	}

	private Period createPeriod(ValueFinancialViewColumnConfigContext context, PeriodDimObject dimObject) {
		return context.createPeriod(dimObject.getPeriod());
	}

	private boolean isLastDayOfQuarter(FinancialViewConfigContext columnContext) {
		// Only periodicity types below 3 can end a quarter. Other types and a null period give
		// false.
		if (this.period != null && this.period.getPeriodicity().getType() < 3) {
			// True when this period ends on the same day as its quarter, using the context's
			// deviant year.
			return this.period.getLastDay().equals(
			        this.period.getLastQuarter(columnContext.getPeriodicity().getDeviantYear()).getLastDay());
		}
		return false;
	}

	boolean isLastDayOfYear(FinancialViewConfigContext columnContext) {
		// Same rule as the quarter check, with types below 6 and the year end.
		if (this.period != null && this.period.getPeriodicity().getType() < 6) {
			return this.period.getLastDay().equals(
			        this.period.getLastYear(columnContext.getPeriodicity().getDeviantYear()).getLastDay());
		}
		return false;
	}

	/**
	 * All three conditions must hold: moving data, subtotals enabled and a short enough period.
	 * The last period of the total period also gets a subtotal, even mid-quarter.
	 */
	boolean isQuarterSubtotal(FinancialViewConfigContext columnContext) {

		// We only create quarter subtotals in moving data
		if (!columnContext.isMovingData()) {
			return false;
		}

		// only if the selected view requires it
		if (!columnContext.getDigitAndPeriodViewConfig().isSubtotalAfterQuarter()) {
			return false;
		}

		// No quarter subtotal for periods of quarter length or longer
		if (this.period == null || this.period.getPeriodicity().getType() >= 3) { return false; }

		// Subtotal after the last period of a quarter or of the total period
		return this.isLastDayOfQuarter(columnContext) || this.period.getLastDay().equals(
		        columnContext.getTotalPeriod().getLastDay());
	}

	/**
	 * Same rule as isQuarterSubtotal, for years.
	 */
	boolean isYearSubtotal(FinancialViewConfigContext columnContext) {

		// We only create year subtotals in moving data
		if (!columnContext.isMovingData()) {
			return false;
		}

		// only if the selected view requires it
		if (!columnContext.getDigitAndPeriodViewConfig().isSubtotalAfterYear()) {
			return false;
		}

		// No year subtotal for periods of year length or longer
		if (this.period == null || this.period.getPeriodicity().getType() >= 6) { return false; }

		// Subtotal after the last period of a year or of the total period
		return this.isLastDayOfYear(columnContext) || this.period.getLastDay().equals(
		        columnContext.getTotalPeriod().getLastDay());
	}

	/**
	 * @return whether this group is a total column group
	 */
	boolean isTotal() {
		return this.isTotal;
	}

	boolean isAllPeriods() {
		return this.isAllPeriods;
	}

	private class PeriodColumnFormatter extends Formatter.Default {

		private Column column;

		private PeriodColumnFormatter(Column column) {
			this.column = column;
		}

		@Override
		public LNCellFormat getColumnFormat(FinancialViewConfigContext columnContext) {
			// Total groups always use TOTAL and skip the time-level lookup.
			if (PeriodColumnGroup.this.isTotal) {
				return MultiDimFormatModel.TOTAL;
			}
			ValueFinancialViewColumnConfigContext columnConfigContext = this.getValueColumnContext(columnContext);
			DimensionAccess da = DimensionAccess.getInstance();
			TimeLevelTreeDataNode timeLevel = da.getTimeLevel(columnConfigContext.getTimeLevel().getObjectID());
			Period period = ((PeriodDimObject) PeriodColumnGroup.this.getDimensionObject(columnConfigContext)
			        ).getPeriod();
			assert period != null;
			// For the actual time level every period is formatted as DEFAULT.
			if (timeLevel.isActualTimeLevel()) {
				return MultiDimFormatModel.DEFAULT;
			}
			// The period ends before the time level's first month. Example: a period Jan–Mar with
			// a time level starting in April gives ACTUAL_PERIOD.
			if (period.getLastMonth().before(timeLevel.getTimeLevelMonthRange().getFirstMonth())) {
				return MultiDimFormatModel.ACTUAL_PERIOD;
			}
			// The period starts before but does not end before the first month. Example: Feb–Apr
			// with April as first month gives LEADOVER_PERIOD.
			if (period.getFirstMonth().before(timeLevel.getTimeLevelMonthRange().getFirstMonth())) {
				return MultiDimFormatModel.LEADOVER_PERIOD;
			}
			return MultiDimFormatModel.DEFAULT;
		}

		@Override
		public void initCellFormat(LNCellFormat format, MultiDimNode valueGroup, FinancialViewConfigContext columnContext) {

			// Borders are only set when the view has exactly one column config context. Otherwise
			// the format stays unchanged.
			if (columnContext.getColumnConfigContextsCount() != 1) {
				return;
			}

			// Total groups of periodicity type 3 or 6 always get the separating border.
			if (PeriodColumnGroup.this.isTotal && PeriodColumnGroup.this.period.getPeriodicity().getType()
			        == 3) {
				format.init(MultiDimFormatModel.BLACK_THIN_RIGHT_BORDER);
			} else if (PeriodColumnGroup.this.isTotal && PeriodColumnGroup.this.period.getPeriodicity().getType()
			        == 6) {
				format.init(MultiDimFormatModel.BLACK_THIN_RIGHT_BORDER);

				// Period is last day of year. Need to have a thin border to split off the year, except when
				// this is a moving data view with year subtotals
			} else if (PeriodColumnGroup.this.isLastDayOfYear(columnContext)
			        && (!columnContext.getDigitAndPeriodViewConfig().isSubtotalAfterYear() || !columnContext
			        .isMovingData())) {
				format.init(MultiDimFormatModel.BLACK_THIN_RIGHT_BORDER);

				// Period is last day of quarter. Need to have a thin border to split off the quarter, except when
				// this is a moving data view with quarter subtotals
			} else if (PeriodColumnGroup.this.isLastDayOfQuarter(columnContext)
			        && (!columnContext.getDigitAndPeriodViewConfig().isSubtotalAfterQuarter() || !columnContext
			        .isMovingData())) {
				format.init(MultiDimFormatModel.BLACK_THIN_RIGHT_BORDER);

				// Otherwise do not change the border.
			} else {
				return;
			}
		}

		@Override
		public LNCellFormat getColumnLabelFormat(FinancialViewConfigContext columnContext) {

			// Label choice follows the same order and conditions as initCellFormat, so label and
			// border stay consistent.
			if (PeriodColumnGroup.this.isTotal && PeriodColumnGroup.this.period.getPeriodicity().getType() == 3) {
				return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_MONTH_OF_QUARTER;
			}
			if (PeriodColumnGroup.this.isTotal && PeriodColumnGroup.this.period.getPeriodicity().getType() == 6) {
				return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_MONTH_OF_YEAR;
			}
			if (PeriodColumnGroup.this.isLastDayOfYear(columnContext)
			        && (!columnContext.getDigitAndPeriodViewConfig().isSubtotalAfterYear() || !columnContext
			        .isMovingData())) {
				return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_MONTH_OF_YEAR;
			}
			if (PeriodColumnGroup.this.isLastDayOfQuarter(columnContext)
			        && (!columnContext.getDigitAndPeriodViewConfig().isSubtotalAfterQuarter() || !columnContext
			        .isMovingData())) {
				return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_MONTH_OF_QUARTER;
			}
			return MultiDimFormatModel.VALUE_COLUMN_LABEL;
		}

		private ValueFinancialViewColumnConfigContext getValueColumnContext(FinancialViewConfigContext columnContext) {
			// A master compare column brings its own context. Other columns use the first value
			// context of the view.
			if (this.column instanceof MasterCompareColumn) {
				return ((MasterCompareColumn) this.column).getColumnConfigContext();
			} else {
				return columnContext.getFirstValueFinancialViewColumnContext();
			}
		}
	}

}
