/*
 * Value key made of a legal entity code, an adjustment level code, a data level code and a fiscal
 * year. Because equals and hashCode cover all four fields, it works as a map or set key. The
 * constructor replaces null codes with fixed defaults, so every stored code is non-null and the
 * comparisons never meet null.
 */
package com.calnolio.summa.shared.etl.fsa;

import java.io.Serializable;

/**
 * Holds all information which financial postings in the ETL layer can be pointed at.
 */
public class LastFinancialPostingKey implements Serializable
{
	// Default values used when a code is not given.
	private static final String DEFAULT_LEGAL_ENTITY_CODE = "Holding";
	private static final String DEFAULT_ADJUSTMENT_LEVEL_CODE = "LocalGAAP";
	private static final String DEFAULT_DATA_LEVEL_CODE = "Actual";

	private final String legalEntityCode;
	private final String adjustmentLevelCode;
	private final String dataLevelCode;
	private final int fiscalYear;

	public LastFinancialPostingKey(String legalEntityCode, String adjustmentLevelCode, String dataLevelCode, int fiscalYear)
	{
		// A null code and its default build equal keys: a key built with null as legal entity code
		// equals one built with "Holding", all else being the same.
		this.legalEntityCode = legalEntityCode == null ? DEFAULT_LEGAL_ENTITY_CODE : legalEntityCode;
		this.adjustmentLevelCode = adjustmentLevelCode == null ? DEFAULT_ADJUSTMENT_LEVEL_CODE : adjustmentLevelCode;
		this.dataLevelCode = dataLevelCode == null ? DEFAULT_DATA_LEVEL_CODE : dataLevelCode;
		this.fiscalYear = fiscalYear;
	}

	public String getLegalEntityCode()
	{
		return this.legalEntityCode;
	}

	public String getAdjustmentLevelCode()
	{
		return this.adjustmentLevelCode;
	}

	public String getDataLevelCode()
	{
		return this.dataLevelCode;
	}

	public int getFiscalYear()
	{
		return this.fiscalYear;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LastFinancialPostingKey that = (LastFinancialPostingKey) o;

		return fiscalYear == that.fiscalYear
			   && adjustmentLevelCode.equals(that.adjustmentLevelCode)
			   && dataLevelCode.equals(that.dataLevelCode)
			   && legalEntityCode.equals(that.legalEntityCode);
	}

	@Override
	public int hashCode() {
		// Combines the fields with the usual multiplier 31, following the same fields as equals.
		// It needs no null checks because the constructor never leaves a code null.
		int result = legalEntityCode.hashCode();
		result = 31 * result + adjustmentLevelCode.hashCode();
		result = 31 * result + dataLevelCode.hashCode();
		result = 31 * result + fiscalYear;
		return result;
	}
}
