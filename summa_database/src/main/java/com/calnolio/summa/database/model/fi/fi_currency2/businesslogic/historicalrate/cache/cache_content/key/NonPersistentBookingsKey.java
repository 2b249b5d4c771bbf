/*
 * Immutable value key made of six object IDs. It is built once and compared field by field, so
 * equal IDs in the same order always find the same map entry. Because the class is final and
 * equals accepts only this type, equality stays symmetric.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.key;

import java.util.Objects;

/**
 * Map key of the bookings that are kept only in memory: the object IDs of valuation level,
 * account, profit center, partner, transaction type and transaction currency, in this order.
 */
public final class NonPersistentBookingsKey implements BookingsKey {

	private final long valuationLevelOID;
	private final long accountOID;
	private final long profitCenterOID;
	private final long legalEntityPartnerOID;
	private final long transactionTypeOID;
	private final long transactionCurrencyOID;

	/**
	 * All six parameters are long, so arguments passed in the wrong order still compile and simply
	 * give a different key.
	 */
	public NonPersistentBookingsKey(long valuationLevel, long account, long profitCenter, long legalEntityPartner, long transactionType,
			long transactionCurrency) {
		this.valuationLevelOID = valuationLevel;
		this.accountOID = account;
		this.profitCenterOID = profitCenter;
		this.legalEntityPartnerOID = legalEntityPartner;
		this.transactionTypeOID = transactionType;
		this.transactionCurrencyOID = transactionCurrency;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NonPersistentBookingsKey)) {
			return false;
		}
		NonPersistentBookingsKey that = (NonPersistentBookingsKey) o;
		// Two keys are equal only when all six IDs match. Swapping any two IDs gives a different
		// key.
		return valuationLevelOID == that.valuationLevelOID && accountOID == that.accountOID && profitCenterOID == that.profitCenterOID
				&& legalEntityPartnerOID == that.legalEntityPartnerOID && transactionTypeOID == that.transactionTypeOID
				&& transactionCurrencyOID == that.transactionCurrencyOID;
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals, so equal keys hash alike. Objects.hash boxes the six
		// longs on every call.
		return Objects.hash(valuationLevelOID, accountOID, profitCenterOID, legalEntityPartnerOID, transactionTypeOID, transactionCurrencyOID);
	}

	@Override
	public String toString() {
		// Prints the IDs in constructor order, e.g. [valuation level, account, profit center,
		// partner, transaction type, currency].
		return "NonPersistentBookingsKey[" + valuationLevelOID + ", " + accountOID + ", " + profitCenterOID + ", " + legalEntityPartnerOID + ", "
				+ transactionTypeOID + ", " + transactionCurrencyOID + "]";
	}
}
