/*
 * Computes a row's total over a period from the block row's monthly values, and turns an entered
 * total back into monthly values. getValue and setValue both branch on the period type. Actual and
 * plan read or write that kind of value over every month of the period, while a mixed period is
 * split by the context into an actual range and a planning range. Both methods total months
 * through sumValues, and setValue then passes the current and target totals to spreadValue, which
 * writes each month through the block row.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

public class SumPeriodAggregator implements PeriodAggregator {
	/**
	 * Source and target of every monthly value read or written here; it also supplies the account
	 * parameter used for rounding.
	 */
	private PeriodFormBlockRow blockRow;
	
	public SumPeriodAggregator(PeriodFormBlockRow blockRow) {
		this.blockRow = blockRow;
	}
	
	@Override
	public FormValue getValue(FormClientValueContext context,
			Period rowOrColumnPeriod, byte periodType) {
		if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
			return sumValues(context, rowOrColumnPeriod.toMonthRange().toArray(), true);
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
			//actual is the actual part, planning the planning part			
			MonthRange[] actualAndPlanningPart = context.getActualAndPlanningPart(rowOrColumnPeriod);
			
			FormValue actualValueTotal = sumValues(context, actualAndPlanningPart[0].toMonthRange().toArray(), true);
			FormValue planningValueTotal = sumValues(context, actualAndPlanningPart[1].toMonthRange().toArray(), false);
			
			// Either part may be null when none of its months holds a value, so null is returned
			// only when both parts are null.
			if (actualValueTotal == null) {
				return planningValueTotal;
			} else if (planningValueTotal == null) {
				return actualValueTotal;
			} else {
				return actualValueTotal.sum(planningValueTotal);
			}			
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
			return sumValues(context, rowOrColumnPeriod.toMonthRange().toArray(), false);
		} else {
			//should never happen
			throw new IllegalArgumentException("Unknown periodType: " + periodType);
		}
	}
	
	@Override
	public boolean setValue(FormClientValueContext context,
			Period rowOrColumnPeriod, byte periodType, double newValue) {
		if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
			FormValue currentActualValueTotal = sumValues(context, rowOrColumnPeriod.toMonthRange().toArray(), true);
			
			double currentSum = 0;
			
			//the current sum of the values is needed to spread the new value
			if (currentActualValueTotal != null && !currentActualValueTotal.isUndefined()) {
				currentSum = currentActualValueTotal.getValue();
			}
			
			return spreadValue(context, rowOrColumnPeriod.toMonthRange().toArray(), true, currentSum, newValue);
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
			//actual is the actual part, planning the planning part			
			MonthRange[] actualAndPlanningPart = context.getActualAndPlanningPart(rowOrColumnPeriod);		
			
			FormValue currentActualValueTotal = sumValues(context, actualAndPlanningPart[0].toMonthRange().toArray(), true);
			FormValue currentPlanningValueTotal = sumValues(context, actualAndPlanningPart[1].toMonthRange().toArray(), false);						
			
			// Example: a new total of 1000 with 400 already booked as actual leaves 600 to spread
			// over the planning months; the actual months are never written here.
			if (currentActualValueTotal != null && !currentActualValueTotal.isUndefined()) {
				//if the actual part is not empty, we distribute the newValue to the planning part only
				//by subtracting the actual part from the newValue
				newValue -= currentActualValueTotal.getValue();
			}
			
			double currentSum = 0;
			// An undefined or empty planning total counts as zero, so spreadValue then splits the
			// remaining value equally.
			if (currentPlanningValueTotal != null && !currentPlanningValueTotal.isUndefined()) {
				currentSum = currentPlanningValueTotal.getValue();
			}
			
			return spreadValue(context, actualAndPlanningPart[1].toMonthRange().toArray(), false, currentSum, newValue);
		} else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
			FormValue currentPlanningValueTotal = sumValues(context, rowOrColumnPeriod.toMonthRange().toArray(), false);
			
			double currentSum = 0;
			
			//the current sum of the values is needed to spread the new value
			if (currentPlanningValueTotal != null && !currentPlanningValueTotal.isUndefined()) {
				currentSum = currentPlanningValueTotal.getValue();
			}
			
			return spreadValue(context, rowOrColumnPeriod.toMonthRange().toArray(), false, currentSum, newValue);
		} else {
			//should never happen
			throw new IllegalArgumentException("Unknown periodType: " + periodType);
		}
	}		

	/**
	 * Writes newSum across the months and returns true if any blockRow.setValue call reported a
	 * change; an empty month array writes nothing and returns false.
	 */
	private boolean spreadValue(FormValueContext context, Month[] months, boolean isActual, 
			double currentSum, double newSum) {
		if (months.length == 0) {
			return false;
		}
				
		// Rounding starts at the context's currency decimals, which the account type's decimals
		// replace when the block row has an account parameter.
		int decimalDigits = context.getCurrencyDecimalDigits();
		
		TypeOwnerTreeDataNode account = (TypeOwnerTreeDataNode)(blockRow.getParameter("account", context));
		if (account != null) {
			decimalDigits = account.getType().getDecimals(decimalDigits);
		}					
		
		boolean changed = false;
		// A zero current sum, whether from having no values or from values that cancel out, cannot
		// be used as a divisor, so the equal split is taken.
		if (currentSum == 0) {
			//just spread value equally within the months
			double origValue = newSum;
			
			// Example with 2 decimals: 100 over 3 months gives 33.33 per month, and the last month
			// also takes the leftover 0.01, so the months get 33.33, 33.33 and 33.34, which add up
			// to 100.
			double monthValue = MathUtil.round(origValue / months.length, decimalDigits);
			
			for (int i = 0; i < months.length; i++) {
				origValue -= monthValue;
				//in the last iteration add the rest
				if (i == months.length - 1) {
					monthValue += origValue;
				}
				
				changed |= blockRow.setValue(context, months[i], isActual, monthValue);
			}
			
		} else {
			//we spread the value proportionally to the months
			double origValue = newSum;
			
			for (int i = 0; i < months.length; i++) {
				FormValue curMonthValue = blockRow.getValue(context, months[i], isActual);
				
				double monthValue = 0;
				// A missing or undefined month value counts as zero, so that month receives
				// nothing unless it is the last one, which takes the remainder.
				if (curMonthValue != null && !curMonthValue.isUndefined()) {
					monthValue = curMonthValue.getValue();
				}
				
				// Each month keeps its share of the old total: months of 10, 20 and 30 with a new
				// sum of 90 become 15, 30 and 45.
				double newMonthValue = MathUtil.round((newSum * monthValue) / currentSum, decimalDigits);
				
				origValue -= newMonthValue;
				//in the last iteration add the rest
				if (i == months.length - 1) {
					newMonthValue += origValue;
				}
				
				changed |= blockRow.setValue(context, months[i], isActual, newMonthValue);
			}
		}
		
		return changed;
	}
	
	/**
	 * Returns the sum of the defined values, or null when no month has a value or the array is
	 * empty; the first undefined value found is returned at once and ends the loop.
	 */
	private FormValue sumValues(FormValueContext context, Month[] months, boolean isActual) {
		FormValue actualValueTotal = null;
		for (int i = 0; i < months.length; i++) {
			FormValue curActualValue = blockRow.getValue(context, months[i], isActual);
			if (curActualValue != null) {
				if (curActualValue.isUndefined()) {
					//return the current UNDEF value
					return curActualValue;
				} else if (actualValueTotal == null) {
					actualValueTotal = curActualValue;
				} else {
					actualValueTotal = actualValueTotal.sum(curActualValue);
				}
			}
		}
		
		return actualValueTotal;
	}

}
