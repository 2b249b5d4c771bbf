/*
 * Mutable holder of one combination of six dimension parameters, filled by set and read through
 * getters. The export iterator reuses a single instance and overwrites it for each combination it
 * yields.
 */
package com.calnolio.summa.servlet.model.exportservice;

import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ConsolidationUnitParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DataLevelParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DimensionParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DisplayCurrencyParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ValueHolderParameter;

/**
 * Does not override equals or hashCode, so instances compare by identity. The parameter objects
 * are held by reference.
 */
public final class DimensionParameterKey {

	private DataLevelParameter dataLevelParameter;
	private ConsolidationUnitParameter consolidationUnitParameter;
	private ValueHolderParameter valueHolderParameter;
	private DimensionParameter adjustmentLevelParameter;
	private DimensionParameter transactionTypeParameter;
	private DisplayCurrencyParameter displayCurrencyParameter;

	/**
	 * Replaces all six fields at once without null checks. Anyone holding this instance sees the
	 * new values once the iterator's next successful hasNext calls set again.
	 */
	public void set(DataLevelParameter dataLevelParameter,
			ConsolidationUnitParameter consolidationUnitParameter,
			ValueHolderParameter valueHolderParameter,
			DimensionParameter adjustmentLevelParameter,
			DimensionParameter transactionTypeParameter,
			DisplayCurrencyParameter displayCurrencyParameter) {
		this.dataLevelParameter = dataLevelParameter;
		this.consolidationUnitParameter = consolidationUnitParameter;
		this.valueHolderParameter = valueHolderParameter;
		this.adjustmentLevelParameter = adjustmentLevelParameter;
		this.transactionTypeParameter = transactionTypeParameter;
		this.displayCurrencyParameter = displayCurrencyParameter;
	}

	public DataLevelParameter getDataLevelParameter() {
		return dataLevelParameter;
	}

	public ConsolidationUnitParameter getConsolidationUnitParameter() {
		return consolidationUnitParameter;
	}

	public ValueHolderParameter getValueHolderParameter() {
		return valueHolderParameter;
	}

	public DimensionParameter getAdjustmentLevelParameter() {
		return adjustmentLevelParameter;
	}

	public DimensionParameter getTransactionTypeParameter() {
		return transactionTypeParameter;
	}

	public DisplayCurrencyParameter getDisplayCurrencyParameter() {
		return displayCurrencyParameter;
	}

}
