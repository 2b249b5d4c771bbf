/*
 * Turns a legacy XML value entry into one or more consolidation entries.
 * isMasterSaldoSwitchLegacyCase checks whether the entry's accountOID is a saldo-switch master
 * account. If it is, a split helper copies the entry, points the copy at the account paired with
 * that master, and divides positive and negative values between the original and the copy.
 * Otherwise the entry is returned alone. Each public creator passes a fresh list to a split
 * helper, so the returned list holds one or two entries.
 */
package com.calnolio.summa.database.model.legalconsolidation.entry;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public final class XMLValueEntryFactory {
	/**
	 * Builds a ProfitCenterHolderEntry from the element and returns whatever the split produces.
	 */
	public static List<ProfitCenterHolderEntry> legacyCreateProfitCenterHolderEntry(LNElement xmlElement, boolean firstAccountIsPositive) {
		ArrayList<ProfitCenterHolderEntry> result = new ArrayList<>();
		addSplitSaldoSwitchEntries(new ProfitCenterHolderEntry(xmlElement), result, xmlElement, firstAccountIsPositive);
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T extends DefaultConsolidationValueEntry> List<T> legacyCreate(LNElement xmlElement, Class<T> cls, boolean firstAccountIsPositive) {
		ArrayList<T> result = new ArrayList<T>();
		DefaultConsolidationValueEntry entry;
		// Classes are matched by identity, so a subclass of a listed type also ends in
		// IllegalArgumentException.
		if (cls == DefaultConsolidationValueEntry.class)
			entry = new DefaultConsolidationValueEntry(xmlElement);
		else if (cls == ExtendedConsolidationValueEntry.class)
			entry = new ExtendedConsolidationValueEntry(xmlElement);
		else if (cls == QuoteConsolidationValueEntry.class)
			entry = new QuoteConsolidationValueEntry(xmlElement);
		else
			throw new IllegalArgumentException("snh: unsupported class "+cls);
		addSplitSaldoSwitchValueEntries((T) entry, result, xmlElement, firstAccountIsPositive);
		return result;
	}

	public static boolean isMasterSaldoSwitchLegacyCase(LNElement xmlEntry) {
		// Only a positive OID is looked up, so a zero or negative accountOID is never a master
		// case.
		long accountOID = XMLUtil.getLong(xmlEntry, "accountOID");
		return accountOID > 0 && OldSaldoSwitchLegacyFactory.isSaldoSwitchMasterAccountOID(accountOID);
	}

	/** split an entry that contains an account with "saldo-switch" into two entries */
	private static void addSplitSaldoSwitchEntries(ProfitCenterHolderEntry orgEntry, ArrayList<ProfitCenterHolderEntry> result, LNElement xmlEntry, boolean firstAccountIsPositive) {
		if (isMasterSaldoSwitchLegacyCase(xmlEntry)) {
			ProfitCenterHolderEntry newEntry = orgEntry.createCopy();
			// The account is resolved from the second element of the pair registered for the
			// master OID.
			Account oldAccount = (Account) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
					OldSaldoSwitchLegacyFactory.getSaldoSwitchAccountsForMaster(XMLUtil.getLong(xmlEntry, "accountOID")).getElement2());
			BookableAccount account = orgEntry.getAccount();
			assert account != oldAccount;
			// The copy takes the resolved account in place of the original's account, while
			// orgEntry keeps its own account.
			newEntry.replaceAccount(Collections.singleton(account), oldAccount);
			// With firstAccountIsPositive true, an entry holding +100 and -40 leaves -40 on the
			// original and +100 on the copy. With false, the original keeps +100 and the copy
			// keeps -40.
			if (firstAccountIsPositive) {
				// keep positive value with new account
				orgEntry.clearPositiveValues();
				newEntry.clearNegativeValues();
			} else {
				orgEntry.clearNegativeValues();
				newEntry.clearPositiveValues();
			}

			if (orgEntry.hasNonZeroValue())
				result.add(orgEntry);
			if (newEntry.hasNonZeroValue())
				result.add(newEntry);
			// If both halves are zero, the original is still added, so at least one entry results.
			// This test checks the whole list, which callers pass in empty.
			if (result.isEmpty())
				result.add(orgEntry);
		} else {
			result.add(orgEntry);
		}
	}

	/** split an entry that contains an account with "saldo-switch" into two entries */
	private static <T extends DefaultConsolidationValueEntry> void addSplitSaldoSwitchValueEntries(T orgEntry, ArrayList<T> result, LNElement xmlEntry, boolean firstAccountIsPositive) {
		if (isMasterSaldoSwitchLegacyCase(xmlEntry)) {
			// Same split as for profit center entries, but without the assertion that the two
			// accounts differ.
			T newEntry = (T)orgEntry.copy();
			Account oldAccount = (Account) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
					OldSaldoSwitchLegacyFactory.getSaldoSwitchAccountsForMaster(XMLUtil.getLong(xmlEntry, "accountOID")).getElement2());
			BookableAccount account = orgEntry.getAccount();
			newEntry.replaceAccount(Collections.singleton(account), oldAccount);
			if (firstAccountIsPositive) {
				// keep positive value with new account
				orgEntry.clearPositiveValues();
				newEntry.clearNegativeValues();
			} else {
				orgEntry.clearNegativeValues();
				newEntry.clearPositiveValues();
			}

			if (orgEntry.hasNonZeroValue())
				result.add(orgEntry);
			if (newEntry.hasNonZeroValue())
				result.add(newEntry);
			if (result.isEmpty())
				result.add(orgEntry);
		} else {
			result.add(orgEntry);
		}
	}
}
