/*
 * Supplies the period columns of a web report and offers drill-down from a period header to finer
 * periods. getElements reads the period dimension of the relevant value column config. Unless that
 * dimension has no grid, it splits the configured period into sub-periods of the configured period
 * type. updateContext stores each sub-period in the ColumnContext, where getColumnName and
 * configureColumnHeaderDrillDown find it. Drill-down targets the next finer period type that the
 * fiscal year configuration allows.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.container.PeriodType;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PeriodColumnRowHandler implements ColumnRowHandler<Period> {

	@Override
	@NotNull
	public Iterator<@Nullable Period> getElements(@NotNull ColumnContext columnContext) {
		final ValueFinancialViewColumnConfig columnConfig = ColumnRowHandler.getRelevantValueColumnConfig(
				columnContext.getViewConfig(),
				ValueFinancialViewColumnConfig::getPeriodDimensionConfig);

		final ValueFinancialViewColumnConfig.DimensionConfig periodConfig = columnConfig.getPeriodDimensionConfig();
		// Without a grid the dimension produces one column whose element is null. That column gets
		// an empty name, and updateContext sets the context period to null.
		if (periodConfig.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
			final List<Period> result = new ArrayList<>();
			result.add(null);
			return result.iterator();
		}

		final DimensionConfiguration configuration = columnContext.getDimensionConfiguration();
		final Period period = configuration.getPeriod(columnConfig);
		final int firstMonth = configuration.getFirstMonthOfFiscalYear(columnConfig);
		// The first month of the fiscal year selects the deviant year. The configured period is
		// then re-expressed in the periodicity of the chosen period type before it is split.
		final DeviantYear deviantYear = DeviantYear.getDeviantYear(firstMonth);
		final PeriodType type = configuration.getPeriodType(columnConfig, firstMonth);
		final Period convertedPeriod = PeriodType.toPeriodicity(type, deviantYear).convertPeriod(period);

		final List<Period> result = new ArrayList<>();
		// One column per sub-period, in the index order of getPeriodAt.
		for (int i = 0; i < convertedPeriod.getPeriodCount(); i++) {
			result.add(convertedPeriod.getPeriodAt(i));
		}

		return result.iterator();
	}

	@Override
	public void updateContext(@NotNull ColumnContext columnContext, @Nullable Period period) {
		columnContext.setPeriod(period);
	}

	@Override
	@NotNull
	public String getColumnName(@NotNull ColumnContext columnContext, @Nullable Period period) {
		if (period == null) {
			return "";
		}

		return period.getShortName();
	}

	@Override
	public void configureColumnHeaderDrillDown(@NotNull ColumnHeader columnHeader, @NotNull ColumnContext columnContext, boolean isSelected) {
		final DimensionConfiguration configuration = columnContext.getDimensionConfiguration();
		final Period period = columnContext.getPeriod();
		// A null period, as in the no-grid case, leaves the header without drill-down.
		if (period != null) {
			final ValueFinancialViewColumnConfig columnConfig = ColumnRowHandler.getRelevantValueColumnConfig(
					columnContext.getViewConfig(),
					ValueFinancialViewColumnConfig::getPeriodDimensionConfig);
			final int firstMonth = configuration.getFirstMonthOfFiscalYear(columnConfig);
			final List<PeriodType> validPeriodTypes = configuration.getPeriodTypeListFromDeviantYearConfig(firstMonth);
			final PeriodType parentType = PeriodType.mappedFrom(period.getPeriodicity());
			// If no finer type is available, the header gets no drill-down dimensions.
			final PeriodType childType = findFinerPeriodType(parentType, validPeriodTypes);
			if (childType != null) {
				final DeviantYear deviantYear = DeviantYear.getDeviantYear(firstMonth);
				final Period newPeriod = period.getFirstYear(deviantYear);
				// The drill-down covers the first to last day of the period that getFirstYear
				// returns for the deviant year, and it carries the finer type and the first month.
				columnHeader.dimensions = new Dimensions(null, null, null, null, null, null,
						DimensionConfiguration.convertDay(newPeriod.getFirstDay()),
						DimensionConfiguration.convertDay(newPeriod.getLastDay()), childType, firstMonth);
			}
		}
	}

	/**
	 * Returns the next finer type that validPeriodTypes contains, skipping missing ones through
	 * the deliberate fall-through. A year with only quarter and month valid gives quarter. A
	 * month, or any type without a case, gives null, as does a quarter when month is not valid.
	 */
	@Nullable
	private PeriodType findFinerPeriodType(@NotNull PeriodType parentType, @NotNull List<PeriodType> validPeriodTypes) {
		// Falls through to the next finer type if the finer one is not available
		switch (parentType) {
		case year:
			if (validPeriodTypes.contains(PeriodType.semester)) {
				return PeriodType.semester;
			}
		case semester:
			if (validPeriodTypes.contains(PeriodType.trimester)) {
				return PeriodType.trimester;
			}
		case trimester:
			if (validPeriodTypes.contains(PeriodType.quarter)) {
				return PeriodType.quarter;
			}
		case quarter:
			if (validPeriodTypes.contains(PeriodType.month)) {
				return PeriodType.month;
			}
		}

		return null;
	}


}
