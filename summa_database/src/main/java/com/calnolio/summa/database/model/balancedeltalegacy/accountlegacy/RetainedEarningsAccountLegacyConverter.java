/*
 * Converts retained-earnings elements and provides the carried-forward link helper that the other
 * converters share. convert stores any transactionTypeOID under the element's oid, adds the
 * account type, and builds the account without scheduling a link for it.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

class RetainedEarningsAccountLegacyConverter implements AccountLegacyConverter {

	/**
	 * Does nothing when the element has no retainedEarningsAccountOID. Otherwise a finalizer
	 * registered with AccountUtil.XMLSequence runs later. It resolves the linked account, sets it
	 * as the carried-forward account and registers the pair with the config manager.
	 */
	public static void updateGeneralLedgerCarriedForwardAccount(final BookableAccount account, LNElement element){
		if(XMLUtil.containsAttribute(element, "retainedEarningsAccountOID")){
			AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(new XMLImportIdentifiableSetter<BookableAccount, BookableAccount>(account, element, "retainedEarningsAccountOID") {

				@Override
				protected void set(BookableAccount obj, BookableAccount linked) {
					obj.setGeneralLedgerCarriedForwardAccount(linked);
					SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().registerGeneralLedgerCarriedForwardAccount(linked, obj);
				}
			});
		}
	}
	
	@Override
	public void convert(LNElement element) {
		
		// Without the attribute no map entry is made, so readers must expect a missing key.
		if(XMLUtil.containsAttribute(element, "transactionTypeOID")){
			DatabaseBalanceDeltaLegacyContext.getContext().getRetainedEarningsAccountOIDToTransactionTypeOID().put(XMLUtil.getLong(element, "oid"), XMLUtil.getLong(element, "transactionTypeOID"));
		}
		BalanceDeltaLegacyXMLUtil.addAccountTypeForAccount(element);
		// The built account is not kept.
		new BookableAccount(element);
	}
}
