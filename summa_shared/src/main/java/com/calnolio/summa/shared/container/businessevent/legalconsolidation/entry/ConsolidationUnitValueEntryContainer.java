/*
 * Stores one consolidation unit's long values per period, together with a quote and its parent
 * holder. A period absent from the map counts as not yet fetched, while a stored zero counts as
 * fetched but empty. getValueState, allValuesFetchedFor and hasAnyValue each scan the requested
 * periods under that rule. Value changes notify an optional listener node, which books or unbooks
 * itself in its parent.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationPeriodValuesOwner;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialConsolidation_1_0_UnitElementTreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains consolidation unit values which are used to calculate total values over all consolidation units for profit & loss or balancesheet entries.
 */
public final class ConsolidationUnitValueEntryContainer implements Serializable, LegalConsolidationPeriodValuesOwner {

	/**
	 * Combined by precedence: ON_REFRESH outranks HAS_VALUES, which outranks HAS_NO_VALUES.
	 */
	public enum ValueState {
		HAS_VALUES,
		ON_REFRESH,
		HAS_NO_VALUES;

		/**
		 * For example, HAS_NO_VALUES.combine(HAS_VALUES) gives HAS_VALUES, and any pairing with
		 * ON_REFRESH gives ON_REFRESH.
		 */
		ValueState combine(ValueState other) {
			if (this == ON_REFRESH || other == ON_REFRESH) {
				return ON_REFRESH;
			} else if (this == HAS_VALUES || other == HAS_VALUES) {
				return HAS_VALUES;
			}
			return HAS_NO_VALUES;
		}
	}

	private ProfitCenterHolderEntryContainer parent;
	private FinancialConsolidation_1_0_UnitElementTreeDataNode consolidationUnit;
	private double quote;
	//period:value
	private final Map<Period, Long> values = new HashMap<Period, Long>();
	/**
	 * Transient, so after deserialization it is null until set again, and value changes then
	 * notify no one.
	 */
	private transient ConsolidationProfitCenterEntryNode valuesListener;

	public ConsolidationUnitValueEntryContainer(
			ProfitCenterHolderEntryContainer parent,
			FinancialConsolidation_1_0_UnitElementTreeDataNode consolidationUnit,
			double quote) {
		this.parent = parent;
		this.consolidationUnit = consolidationUnit;
		this.quote = quote;
	}

	public void setHasValuesListener(ConsolidationProfitCenterEntryNode valuesListener) {
		this.valuesListener = valuesListener;
	}

	public FinancialConsolidation_1_0_UnitElementTreeDataNode getConsolidationUnit() {
		return consolidationUnit;
	}

	public double getQuote() {
		return quote;
	}

	public void setQuote(double quote) {
		this.quote = quote;
	}

	public Map<Period, Long> getValueMap() {
		return Collections.unmodifiableMap(values);
	}

	@Override
	public void clearValues() {
		// Removes every period, so all of them count as unfetched again, not as zero.
		values.clear();
		if (valuesListener != null) {
			valuesListener.markUnbooked();
		}
	}

	@Override
	public void setValue(Period period, long value) {
		values.put(period, Long.valueOf(value));
		// Only a nonzero value books the node. Writing zero does not unbook it; only clearValues
		// does.
		if (value != 0 && valuesListener != null) {
			valuesListener.markBooked();
		}
	}

	@Override
	public Long getValue(Period period) {
		return values.get(period);
	}

	/**
	 * Returns ON_REFRESH at the first missing period. For example, with {Jan: 0, Feb: 5}, the
	 * request [Jan, Feb] gives HAS_VALUES and [Jan, Mar] gives ON_REFRESH. An empty array gives
	 * HAS_NO_VALUES.
	 */
	public ValueState getValueState(Period[] fetchedPeriods) {
		ValueState state = ValueState.HAS_NO_VALUES;
		for (Period fetchedPeriod : fetchedPeriods) {
			Long value = getValue(fetchedPeriod);
			if (value == null) {
				return ValueState.ON_REFRESH;
			}
			if (value != 0) {
				state = ValueState.HAS_VALUES;
			}
		}
		return state;
	}

	@Override
	public boolean allValuesFetchedFor(Period[] fetchedPeriods) {
		for (Period period : fetchedPeriods) {
			Long value = values.get(period);
			if (value == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike getValueState, a missing period is skipped here rather than treated as refreshing.
	 */
	public boolean hasAnyValue(Period[] fetchedPeriods) {
		for (Period period : fetchedPeriods) {
			Long value = getValue(period);
			if (value != null && value != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the periods as fetched with zero, without notifying the listener.
	 */
	public void fillWithZeros(Period[] fetchedPeriods) {
		for (Period period : fetchedPeriods) {
			values.put(period, Long.valueOf(0));
		}
	}

	public ProfitCenterHolderEntryContainer getParent() {
        return parent;
    }

    /**
     * Drops every stored period not equal to one of fetchedPeriods. Removal goes through the
     * iterator so the key set can change during the walk. The listener is not notified.
     */
    public void fitToTimeLevelMonthRange(Period[] fetchedPeriods) {
		Iterator<Period> iterator = values.keySet().iterator();
		while (iterator.hasNext()) {
			Period period = iterator.next();
			boolean monthMatching = false;
			for (Period matchingCandidate : fetchedPeriods) {
				if (matchingCandidate.equals(period)) {
					monthMatching = true;
					break;
				}
			}
			if (!monthMatching) {
				iterator.remove();
			}
		}
	}

	@Override
	public String toString() {
		return consolidationUnit.toString();
	}
}
