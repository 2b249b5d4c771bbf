/*
 * Memoises lookups by object ID for a single execute call: transaction types resolved through
 * IdentifiableManager, and the decimal digits of display currencies. Entries are added on first
 * request and never removed, so the cache grows with the number of distinct IDs seen.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

class TransactionCache {

	private final MutableLongObjectMap<TransactionType> transactionTypes = new LongObjectHashMap<>();
	private final MutableLongObjectMap<Byte> decimalDigitsByCurrency = new LongObjectHashMap<>();

	TransactionType getTransactionType(long objectId) {
		TransactionType txType = transactionTypes.get(objectId);
		// A null from the map means the ID has not been loaded yet; the resolved identifiable is
		// cast to TransactionType and stored.
		if(txType == null) {
			txType = (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectId);
			transactionTypes.put(objectId, txType);
		}
		return txType;
	}

	byte getDecimalDigits(DisplayCurrency currency) {
		Byte decimalDigits = decimalDigitsByCurrency.get(currency.getObjectID());
		if (decimalDigits == null) {
			// The currency's decimal digits are narrowed to a byte before being stored and
			// returned.
			decimalDigits = (byte) currency.getDecimalDigits();
			decimalDigitsByCurrency.put(currency.getObjectID(), decimalDigits);
		}
		return decimalDigits;
	}
}
