/*
 * Records a pair of saldo adjust and adjverse account IDs for each master account ID, and resolves
 * stored IDs to BookableAccount objects during an XML restore through XMLRestoreContext. Entries
 * are filled with add before any lookup, and a repeated master ID replaces the earlier pair.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.BookableAccount;

import java.util.HashMap;
import java.util.Map;

import ln.base_util.Tuple;

import org.jetbrains.annotations.Nullable;

/**
 * Context for mapping the information of former saldo switch handler entries.
 * 
 */
final class OldSaldoSwitchLegacyContext {
	private final Map<Long, Tuple<Long, Long>> entriesByMaster = new HashMap<>();

	public void add(long masterAccountID, long saldoAdjustAccountID, long adjVesrseAccountID) {
		entriesByMaster.put(masterAccountID, new Tuple<>(saldoAdjustAccountID, adjVesrseAccountID));
	}

	public BookableAccount getAccountByValue(long field, boolean hasMaster, boolean isAdjVersePosition) {
		Tuple<Long, Long> entry = this.entriesByMaster.get(field);
		BookableAccount resultAcc;

		// With a master entry, the position picks the ID (adjverse takes element 2, otherwise
		// element 1). Without one, field itself is resolved, and if that throws a RuntimeException
		// it is looked up in the legacy import mapping instead.
		if (hasMaster && entry != null) {
			final Long accID = isAdjVersePosition ? entry.getElement2() : entry.getElement1();
			resultAcc = XMLRestoreContext.getIdentifiableThrowRuntimeException(accID);
		} else {
			try {
				resultAcc = XMLRestoreContext.getIdentifiableThrowRuntimeException(field);
			} catch (RuntimeException e) {
				resultAcc = XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(field);
			}
		}
		return resultAcc;
	}

	@Nullable
	public Tuple<Long, Long> getSaldoSwitchAccountsForMaster(long masterAccountId) {
		return entriesByMaster.get(masterAccountId);
	}

	public boolean isMasterSaldoSwitchAccount(long accountId) {
		return entriesByMaster.containsKey(accountId);
	}
}
