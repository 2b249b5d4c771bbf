/*
 * Reuses the bookable conversion, including the master saldo switch check, but builds a
 * PositionAccount.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.PositionAccount;

import ln.xml.LNElement;

class PositionAccountLegacyConverter extends BookableAccountLegacyConverter {

	@Override
	protected BookableAccount createAccount(LNElement element){
		return new PositionAccount(element);
	}
}
