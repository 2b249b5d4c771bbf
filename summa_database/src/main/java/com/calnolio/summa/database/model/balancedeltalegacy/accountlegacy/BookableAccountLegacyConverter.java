/*
 * Converts a plain bookable account element, or uses it only to pass its category on. If the
 * element's oid is the master of any saldo switch account, no account is built here. In that case
 * a nonzero transactionCategoryOID is resolved and set on every saldo switch account mapped to
 * this master. Otherwise the element gets its account type and retained-earnings conversion, is
 * built through createAccount, and has its carried-forward link scheduled. This depends on
 * SaldoSwitchAccountLegacyConverter having filled the master map first.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;

import java.lang.reflect.InvocationTargetException;
import java.util.Map.Entry;

import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

class BookableAccountLegacyConverter implements AccountLegacyConverter {

	@Override
	public void convert(LNElement element) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		
		if(DatabaseBalanceDeltaLegacyContext.getContext().isMasterSaldoSwitchBookableAccount(XMLUtil.getLong(element, "oid"))){
			long transactionCategoryOID = XMLUtil.getLong(element, "transactionCategoryOID");
			
			// 0 means the element has no category, so nothing is copied.
			if(transactionCategoryOID != 0){
				TransactionCategory transactionCategory = XMLRestoreContext.getIdentifiableThrowRuntimeException(transactionCategoryOID);
				
				long accountOID = XMLUtil.getLong(element, "oid");
				// Every entry is scanned because one master can serve several switches; if
				// switches 11 and 12 both map to master 5, both get the category.
				for(Entry<Long, Long> entry : DatabaseBalanceDeltaLegacyContext.getContext().getSaldoSwitchAccountOIDToMasterAccountOID().entrySet()){
					if(Util.equals(entry.getValue(), accountOID)){
						BookableAccount account = XMLRestoreContext.getIdentifiableThrowRuntimeException(entry.getKey());
						account.setTransactionCategory(transactionCategory, true, true);
					}
				}
			}
		}else{
			BalanceDeltaLegacyXMLUtil.addAccountTypeForAccount(element);
			BalanceDeltaLegacyXMLUtil.convertRetainedEarningsAccountToGeneralLedgerCarriedForwardAccount(element);
			RetainedEarningsAccountLegacyConverter.updateGeneralLedgerCarriedForwardAccount(createAccount(element), element);
		}
	}
	
	/**
	 * Hook that PositionAccountLegacyConverter overrides to build a PositionAccount from the same
	 * element.
	 */
	protected BookableAccount createAccount(LNElement element){
		return new BookableAccount(element);
	}
	
}
