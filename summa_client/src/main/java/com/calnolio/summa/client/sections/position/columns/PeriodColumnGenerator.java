package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates a {@link ColumnGroup} list which consist of
 * {@link PeriodColumnGroup} and {@link CompareColumnGroup}s. The algorithm is
 * described below:
 * <ul>
 * <li>If only fixed periods are selected, a single {@link PeriodColumnGroup} is
 * generated.
 * <li>
 * Iterates over all the periods in the period range coming from
 * {@link FinancialViewConfigContext#getTotalPeriod()}
 * <li>For each of those periods a {@link PeriodColumnGroup} is generated.
 * <li>
 * If a previous {@link PeriodColumnGroup} exists, a new
 * {@link CompareColumnGroup} containing the previous and the current period is
 * generated. (The list of all such {@link CompareColumnGroup} have one element
 * less than the list of all {@link PeriodColumnGroup}
 * <li>
 * The list of {@link ColumnGroup}s generated before, is altered in the
 * following way:
 * <ul>
 * <li>If the generated {@link PeriodColumnGroup} requires a quarter subtotal, a
 * subtotal {@link PeriodColumnGroup} with the quarter period is added after
 * the generated {@link PeriodColumnGroup} for the period.
 * 
 * <li>
 * If the generated {@link PeriodColumnGroup} requires a year subtotal, a
 * subtotal {@link PeriodColumnGroup} with the year period is added after the
 * generated {@link PeriodColumnGroup} for the period.
 * </ul>
 * <li>
 * If the total is to be shown after all, the total sum is enabled and there is
 * more than one period, a total column group is added as last entry.
 * </ul>
 */
public class PeriodColumnGenerator extends ViewTypeColumnGenerator {

	/**
	 * Returns one PeriodDimObject per plain period group, in order, plus one for the total if
	 * added. Compare and subtotal groups add no entry.
	 */
	@Override
	public List<DimObject> fillGroupList(final ColumnGroup parent, final FinancialViewConfigContext config) {
		List<DimObject> list = new ArrayList<>();
		// if only fixed times are selected, we don't need any additional rules
		if (config.areOnlyFixedTimesSelected()) {
			parent.addItem(PeriodColumnGroup.ofContext(config));
			// The single fixed-time group is paired with a PeriodDimObject holding no period.
			list.add(new PeriodDimObject(null));
		} else {

			Period totalPeriod = config.getTotalPeriod();

			PeriodColumnGroup prevGrp = null;
			boolean multiple = config.containsMultiplePeriodConfigs();
			for (int i = 0; i < totalPeriod.getPeriodCount(); i++) {
				Period period = totalPeriod.getPeriodAt(i);
				// If there is only one period configuration, use the period
				// created by the first value column context instead.
				if (!multiple) {
					// With one period config, the first value column context adjusts each period.
					period = config.getFirstValueFinancialViewColumnContext().createPeriod(period);
				}

				PeriodColumnGroup grp = new PeriodColumnGroup(period, false, multiple, config);
				if (prevGrp != null) {
					// The compare group sits between the previous group (and its subtotals) and
					// the current one. For example, Jan, Feb, Mar give Jan, Jan/Feb, Feb, Feb/Mar,
					// Mar.
					parent.addItem(new CompareColumnGroup(prevGrp, grp, config));
				}
				parent.addItem(grp);
				if (grp.isQuarterSubtotal(config)) {
					// A quarter subtotal comes right after its period group and before any year
					// subtotal. Both use the periodicity's deviant year.
					final Period total = period.getFirstQuarter(config.getPeriodicity().getDeviantYear());
					parent.addItem(new PeriodColumnGroup(total, true, multiple, config));
				}
				if (grp.isYearSubtotal(config)) {
					parent.addItem(new PeriodColumnGroup(period.getFirstYear(config.getPeriodicity().getDeviantYear()), true, multiple, config));
				}
				// Only the plain period group is remembered, so compare groups never involve
				// subtotals.
				prevGrp = grp;

				list.add(new PeriodDimObject(period));
			}

			// depending on the period view and the total sum
			// configuration add the total column at the end
			if (config.getDigitAndPeriodViewConfig().isTotalAfterAll() && config.isTotalSumEnabled() && totalPeriod.getPeriodCount() > 1) {
				parent.addItem(new PeriodColumnGroup(totalPeriod, true, multiple, config));
				list.add(new PeriodDimObject(totalPeriod));
			}
		}
		return list;
	}
}
