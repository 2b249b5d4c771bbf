/*
 * Records each saldo switch account's master OID in the context, then strips masterAccountOID from
 * the element. It then sets color 1 and the account type before building a BookableAccount.
 * BookableAccountLegacyConverter later reads the recorded map to find master elements and copy
 * their category to these accounts.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;

import java.lang.reflect.InvocationTargetException;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

class SaldoSwitchAccountLegacyConverter implements AccountLegacyConverter {

	@Override
	public void convert(LNElement element) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
	
		long accountOID = XMLUtil.getLong(element, "oid");
		long masterAccountOID = XMLUtil.getLong(element, "masterAccountOID");
		DatabaseBalanceDeltaLegacyContext.getContext().getSaldoSwitchAccountOIDToMasterAccountOID().put(accountOID, masterAccountOID);
		
		// Removed only after it is stored, so the element passed to the BookableAccount
		// constructor no longer carries it.
		element.removeAttribute("masterAccountOID");
		
		element.setAttribute("color", XMLUtil.toString((byte)1));
		BalanceDeltaLegacyXMLUtil.addAccountTypeForAccount(element);
		
		new BookableAccount(element);
	}
}
