/*
 * Builds a period hierarchy from the subset's configured months. The months are de-duplicated,
 * sorted and grouped by the financial year and quarter that hold them, both taken from the
 * subset's start month. Elements are added top-down so that each parent exists before its
 * children: first years, then quarters linked to their year, then months linked to their quarter
 * or, failing that, to their year. validateElementConfiguration checks the name formats and
 * createHierarchy builds the elements.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPPeriodHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPPeriodElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * Creates the time hierarchy of a period dimension subset: the configured months, grouped into
 * quarters and years of the subset's financial year where it aggregates them. A quarter or year
 * counts only the configured months it holds.
 */
public class PeriodHierarchyCreator implements HierarchyCreator<LNOLAPPeriodHierarchy> {

	/**
	 * Supplies the start month, the configured months, the two aggregation flags and the three
	 * name formats.
	 */
	private final PeriodDimensionSubset dimensionSubset;

	public PeriodHierarchyCreator(PeriodDimensionSubset dimensionSubset) {
		this.dimensionSubset = dimensionSubset;
	}

	/** Checks the name formats of the levels the subset shows. */
	@Override
	public void validateElementConfiguration() {
		// Month elements are created in every case, so the month format is checked
		// unconditionally, while a quarter or year format is checked only when that level is
		// shown.
		PeriodFormatHandler.validateFormat(dimensionSubset.getMonthFormat());
		if (dimensionSubset.isAggregateQuarters()) {
			PeriodFormatHandler.validateFormat(dimensionSubset.getQuarterFormat());
		}
		if (dimensionSubset.isAggregateYears()) {
			PeriodFormatHandler.validateFormat(dimensionSubset.getYearFormat());
		}
	}

	@Override
	public void createHierarchy(LNOLAPPeriodHierarchy hierarchy) throws LNOLAPException {
		int startMonth = dimensionSubset.getStartMonth();
		// The year and quarter periodicities of this year map a month range to the financial year
		// or quarter that encloses it. For example, with a financial year starting in April, March
		// and April fall into different year groups.
		DeviantYear deviantYear = DeviantYear.getDeviantYear(startMonth);
		// The TreeSet drops duplicate months and sorts the rest. The sorted order matters because
		// addElement takes the first and last month of each group as its bounds.
		List<Month> months = new ArrayList<>(new TreeSet<>(Arrays.asList(dimensionSubset.getPeriodConfiguration().getAllMonths())));

		// LinkedHashMaps keep insertion order, and the months arrive sorted, so the years and
		// quarters are later added chronologically.
		Map<MonthRange, List<Month>> monthsByYear = new LinkedHashMap<>();
		Map<MonthRange, List<Month>> monthsByQuarter = new LinkedHashMap<>();
		for (Month month : months) {
			monthsByYear.computeIfAbsent(deviantYear.getYearPeriodicity().convertPeriod(month.toMonthRange()), y -> new ArrayList<>()).add(month);
			monthsByQuarter.computeIfAbsent(deviantYear.getQuarterPeriodicity().convertPeriod(month.toMonthRange()), q -> new ArrayList<>()).add(month);
		}

		// Stays empty when years are not aggregated, so the lookups below then return null and
		// quarters and months get no year parent.
		Map<MonthRange, LNOLAPPeriodElement> yearElements = new LinkedHashMap<>();
		if (dimensionSubset.isAggregateYears()) {
			for (Map.Entry<MonthRange, List<Month>> year : monthsByYear.entrySet()) {
				yearElements.put(year.getKey(), addElement(hierarchy, year.getKey(), year.getValue(), null,
						dimensionSubset.getYearFormat(), startMonth));
			}
		}
		Map<MonthRange, LNOLAPPeriodElement> quarterElements = new LinkedHashMap<>();
		if (dimensionSubset.isAggregateQuarters()) {
			for (Map.Entry<MonthRange, List<Month>> quarter : monthsByQuarter.entrySet()) {
				// Converting the quarter with the same year periodicity gives the same key that
				// the year map used. The lookup is null when years are not aggregated.
				LNOLAPPeriodElement parent = yearElements.get(deviantYear.getYearPeriodicity().convertPeriod(quarter.getKey()));
				quarterElements.put(quarter.getKey(), addElement(hierarchy, quarter.getKey(), quarter.getValue(), parent,
						dimensionSubset.getQuarterFormat(), startMonth));
			}
		}
		for (Month month : months) {
			MonthRange range = month.toMonthRange();
			// A quarter parent is preferred and a year parent is the fallback. With neither level
			// aggregated the parent stays null and the month is top level.
			LNOLAPPeriodElement parent = quarterElements.get(deviantYear.getQuarterPeriodicity().convertPeriod(range));
			if (parent == null) {
				parent = yearElements.get(deviantYear.getYearPeriodicity().convertPeriod(range));
			}
			// A month element's period and value period are both the month itself.
			LNOLAPPeriodElement element = new LNOLAPPeriodElement(hierarchy, month, month, parent,
					PeriodFormatHandler.formatPeriod(month, dimensionSubset.getMonthFormat(), startMonth));
			hierarchy.addElement(element);
		}
	}

	/** The element of a quarter or year; its values cover the configured months in it. */
	private static LNOLAPPeriodElement addElement(LNOLAPPeriodHierarchy hierarchy, MonthRange period, List<Month> months,
			@Nullable LNOLAPPeriodElement parent, String format, int startMonth) throws LNOLAPException {
		// Every group holds at least one month, since a key is only created when a month is added
		// to it. The list is sorted, so these are the earliest and latest months of the group.
		Month first = months.get(0);
		Month last = months.get(months.size() - 1);
		// A quarter April–June with only April and May configured gets the value period April–May,
		// while full coverage reuses the period itself.
		MonthRange valuePeriod = first.equals(period.getFirstMonth()) && last.equals(period.getLastMonth()) ? period
				: new MonthRange(first, last);
		LNOLAPPeriodElement element = new LNOLAPPeriodElement(hierarchy, period, valuePeriod, parent,
				PeriodFormatHandler.formatPeriod(period, format, startMonth));
		hierarchy.addElement(element);
		return element;
	}
}
