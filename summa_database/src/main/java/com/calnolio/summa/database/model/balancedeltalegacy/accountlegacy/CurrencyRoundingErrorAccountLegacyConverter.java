package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;

import java.lang.reflect.InvocationTargetException;

import ln.xml.LNElement;

/**
 * Same steps as the consolidation converter, but the object ID is stored as the currency
 * rounding-error account.
 */
class CurrencyRoundingErrorAccountLegacyConverter implements AccountLegacyConverter {

	@Override
	public void convert(LNElement element) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		
		BalanceDeltaLegacyXMLUtil.addAccountTypeForAccount(element);

		BookableAccount account = new BookableAccount(element);
		
		RetainedEarningsAccountLegacyConverter.updateGeneralLedgerCarriedForwardAccount(account, element);
		
		// One OID slot only, so with several such elements the last converted wins.
		DatabaseBalanceDeltaLegacyContext.getContext().setBalanceCurrencyRoundingErrorAccountOID(account.getObjectID());
	}
	
}
