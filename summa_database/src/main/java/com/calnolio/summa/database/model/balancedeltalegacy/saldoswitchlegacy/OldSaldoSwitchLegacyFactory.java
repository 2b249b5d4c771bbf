package com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.account.BookableAccount;

import ln.base_util.Tuple;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the entries of the former saldo switch handler of a restore and answers the later parts of
 * the same restore about them. The entries live in the restore's import handlers, so outside a
 * restore (or before the sequence ran) no account is a legacy master.
 */
public final class OldSaldoSwitchLegacyFactory {

	private static final String ENTRY_ELEMENT = "SaldoSwitchEntry";
	private static final String MASTER_ACCOUNT_ATTRIBUTE = "masterAccountOID";
	private static final String SALDO_ADJUST_ACCOUNT_ATTRIBUTE = "saldoAdjustAccountOID";
	private static final String ADJ_VERSE_ACCOUNT_ATTRIBUTE = "adjVerseAccountOID";

	private OldSaldoSwitchLegacyFactory() {
		throw new UnsupportedOperationException("snh");
	}

	/** Registers a fresh context for the restore and fills it with the entries below the root. */
	public static void doLegacy(@NotNull XMLFileReader reader) {
		OldSaldoSwitchLegacyContext context = new OldSaldoSwitchLegacyContext();
		XMLRestoreContext.putImportHandler(OldSaldoSwitchLegacyContext.class, context);
		for (LNElement entry : reader.getRootElement().getChildren(ENTRY_ELEMENT)) {
			context.add(XMLUtil.getLong(entry, MASTER_ACCOUNT_ATTRIBUTE),
					XMLUtil.getLong(entry, SALDO_ADJUST_ACCOUNT_ATTRIBUTE),
					XMLUtil.getLong(entry, ADJ_VERSE_ACCOUNT_ATTRIBUTE));
		}
	}

	public static boolean isSaldoSwitchMasterAccountOID(long accountOID) {
		OldSaldoSwitchLegacyContext context = getContextOrNull();
		return context != null && context.isMasterSaldoSwitchAccount(accountOID);
	}

	/**
	 * Element 1 is the saldo adjust account ID, element 2 the adjVerse account ID; null where the
	 * ID is no legacy master.
	 */
	@Nullable
	public static Tuple<Long, Long> getSaldoSwitchAccountsForMaster(long masterAccountOID) {
		OldSaldoSwitchLegacyContext context = getContextOrNull();
		return context == null ? null : context.getSaldoSwitchAccountsForMaster(masterAccountOID);
	}

	/**
	 * The account a legacy booking referred to: for a master with usePositive set, its adjVerse
	 * account where useNegative is set and else its saldo adjust account; otherwise the account
	 * with the ID itself.
	 */
	public static BookableAccount getAccountByValue(long accountOID, boolean usePositive, boolean useNegative) {
		OldSaldoSwitchLegacyContext context = getContextOrNull();
		if (context == null) {
			context = new OldSaldoSwitchLegacyContext();
		}
		return context.getAccountByValue(accountOID, usePositive, useNegative);
	}

	@Nullable
	private static OldSaldoSwitchLegacyContext getContextOrNull() {
		if (!XMLRestoreContext.exists()) {
			return null;
		}
		return (OldSaldoSwitchLegacyContext) XMLRestoreContext.getImportHandlerFor(OldSaldoSwitchLegacyContext.class);
	}
}
