/*
 * Builds no account; only the oid-to-retainedEarningsAccountOID pair is stored in the context for
 * later steps.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

class FakeDeltaAccountLegacyConverter implements AccountLegacyConverter {

	@Override
	public void convert(LNElement element) {
		long accountOid = XMLUtil.getLong(element, "oid");
		long retainedEarningsAccount = XMLUtil.getLong(element, "retainedEarningsAccountOID");
		
		DatabaseBalanceDeltaLegacyContext.getContext().addFakeDeltaAccount(accountOid, retainedEarningsAccount);
	}
	
}
