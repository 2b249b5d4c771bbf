/*
 * Marks the element with individualName true and color 1, adds its account type, builds a
 * BookableAccount from it and records the new object ID in the context's position saldo switch
 * set. No carried-forward link is scheduled here, unlike the bookable and rounding-error
 * converters.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;

import java.lang.reflect.InvocationTargetException;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

class PositionSaldoSwitchAccountLegacyConverter implements AccountLegacyConverter {

	@Override
	public void convert(LNElement element) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
		element.setAttribute("individualName",  XMLUtil.toString(true)); 
		
		BalanceDeltaLegacyXMLUtil.addAccountTypeForAccount(element);
		element.setAttribute("color", XMLUtil.toString((byte)1));
		
		BookableAccount account = new BookableAccount(element);
		
		// Set storage ignores a repeated object ID.
		DatabaseBalanceDeltaLegacyContext.getContext().getPositionSaldoSwitchAccounts().add(account.getObjectID());
	}
}
