/*
 * Immutable composite key of display currency, transaction group and partner item, with
 * value-based equals and hashCode so it can index hash maps. Any of the three parts may be null:
 * two nulls count as equal, and a null part adds 0 to the hash.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

/**
 * Internally used key made of display currency, transaction group and partner item.
 */
class PeriodEndValueKey {
	private final DisplayCurrency displayCurrency;
	private final TransactionGroup transactionGroup;
	private final LegalEntityPartnerItem partnerItem;

	PeriodEndValueKey(DisplayCurrency displayCurrency, TransactionGroup transactionGroup,
			LegalEntityPartnerItem partnerItem) {
		this.displayCurrency = displayCurrency;
		this.transactionGroup = transactionGroup;
		this.partnerItem = partnerItem;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof PeriodEndValueKey))
			return false;

		PeriodEndValueKey key = (PeriodEndValueKey) o;

		// Each field is compared null-safely. A null field equals only a null field, and a
		// non-null one defers to that field's equals.
		if (displayCurrency != null ? !displayCurrency.equals(key.displayCurrency) : key.displayCurrency != null)
			return false;
		if (partnerItem != null ? !partnerItem.equals(key.partnerItem) : key.partnerItem != null)
			return false;
		if (transactionGroup != null ? !transactionGroup.equals(key.transactionGroup) : key.transactionGroup != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the three hashes with the usual multiplier 31 in the order display currency,
		// transaction group, partner item. Equal keys get equal hashes because equals compares the
		// same three fields.
		int result = displayCurrency != null ? displayCurrency.hashCode() : 0;
		result = 31 * result + (transactionGroup != null ? transactionGroup.hashCode() : 0);
		result = 31 * result + (partnerItem != null ? partnerItem.hashCode() : 0);
		return result;
	}

	DisplayCurrency getDisplayCurrency() {
		return displayCurrency;
	}

	TransactionGroup getTransactionGroup() {
		return transactionGroup;
	}

	LegalEntityPartnerItem getPartnerItem() {
		return partnerItem;
	}
}
