/*
 * Pairs two FinancialConsolidatable references, a main one and a partner, into a key whose equals
 * and hashCode depend on both in their given order. The key can therefore index relations in
 * hash-based collections. init overwrites both fields, so the hash of a key changes if init is
 * called while the key sits in a hashed collection. createClone builds an independent key from the
 * same two references.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;

public final class RelationKey {
	private FinancialConsolidatable financialConsolidatable;
	private FinancialConsolidatable partnerFinancialConsolidatable;

	public RelationKey(FinancialConsolidatable financialConsolidatable, FinancialConsolidatable partnerFinancialConsolidatable) {
		init(financialConsolidatable, partnerFinancialConsolidatable);
	}

	/**
	 * Shared by the constructor and external callers so one instance can be refilled; the
	 * references are stored as given, without null checks.
	 */
	public void init(FinancialConsolidatable financialConsolidatable, FinancialConsolidatable partnerFinancialConsolidatable) {
		this.financialConsolidatable = financialConsolidatable;
		this.partnerFinancialConsolidatable = partnerFinancialConsolidatable;
	}

	public FinancialConsolidatable getFinancialConsolidatable() {
		return financialConsolidatable;
	}

	public FinancialConsolidatable getPartnerFinancialConsolidatable() {
		return partnerFinancialConsolidatable;
	}

	/**
	 * Only the key object is new: both fields still point at the same FinancialConsolidatable
	 * instances, so a later init on either key leaves the other untouched.
	 */
	public RelationKey createClone() {
		return new RelationKey(this.financialConsolidatable, this.partnerFinancialConsolidatable);
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		RelationKey key = (RelationKey)o;

		// Null-tolerant comparison: two null fields count as equal, while null against non-null
		// does not.
		if(financialConsolidatable != null ? !financialConsolidatable.equals(key.financialConsolidatable) : key.financialConsolidatable != null)
			return false;
		if(partnerFinancialConsolidatable != null ? !partnerFinancialConsolidatable.equals(key.partnerFinancialConsolidatable) : key.partnerFinancialConsolidatable != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// A null field contributes 0. Order matters: with hashes 3 and 7 the key (a, b) gives
		// 31*3+7 = 100 and (b, a) gives 31*7+3 = 220.
		int result = financialConsolidatable != null ? financialConsolidatable.hashCode() : 0;
		result = 31 * result + (partnerFinancialConsolidatable != null ? partnerFinancialConsolidatable.hashCode() : 0);
		return result;
	}
}
