package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.TransientTuple;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The imported balances of one business event, summed per account, profit center, partner and
 * transaction type or group. An entry booked to a transaction group is that group's start value;
 * an entry booked to a transaction type is that type's year-to-date value.
 */
final class ImportDataAccountBalanceMap {

	private final byte importType;
	private final TimeLevel timeLevel;
	private final FinancialArea financialArea;
	/** Ledger OIDs of the accounts, in the order they were added. */
	private final Set<Long> ledgerIds = new LinkedHashSet<>();
	/** Per account the (partner, profit center) pairs it has entries for. */
	private final Map<Account, Set<Tuple<LegalEntityPartnerItem, ProfitCenter>>> tuplesByAccount = new LinkedHashMap<>();
	private final Map<Key, Long> values = new HashMap<>();
	private final Map<Key, String> texts = new HashMap<>();
	/** The (account, profit center, partner) combinations that carry at least one start value. */
	private final Set<Key> withStartValues = new LinkedHashSet<>();

	private ImportDataAccountBalanceMap(byte importType, TimeLevel timeLevel, FinancialArea financialArea) {
		this.importType = importType;
		this.timeLevel = timeLevel;
		this.financialArea = financialArea;
	}

	/** Balances can be imported with import types 3, 4 and 5 only. */
	static ImportDataAccountBalanceMap create(byte importType, @NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
		if (importType < 3 || importType > 5) {
			throw new IllegalArgumentException("No balance import type: " + importType);
		}
		return new ImportDataAccountBalanceMap(importType, timeLevel, financialArea);
	}

	/**
	 * Adds the amount to what is stored for the key; texts of the same key are joined. The profit
	 * center must belong to the map's financial area.
	 */
	void addEntry(@NotNull Account account, @NotNull ProfitCenter profitCenter, @Nullable Identifiable transactionType,
			@NotNull LegalEntityPartnerItem partner, long amount, @Nullable String bookingText) {
		if (!this.financialArea.equals(profitCenter.getFinancialArea())) {
			throw new IllegalArgumentException("Profit center " + profitCenter + " is not part of " + this.financialArea
					+ " (import type " + this.importType + ", time level " + this.timeLevel + ")");
		}
		this.ledgerIds.add(account.getPositionModel().getObjectID());
		this.tuplesByAccount.computeIfAbsent(account, a -> new LinkedHashSet<>()).add(new TransientTuple<>(partner, profitCenter));
		final Key key = new Key(account, profitCenter, partner, transactionType);
		this.values.merge(key, amount, Long::sum);
		if (!StringUtil.isEmpty(bookingText)) {
			this.texts.merge(key, bookingText, (a, b) -> a.equals(b) ? a : a + ", " + b);
		}
		if (transactionType instanceof TransactionGroup) {
			this.withStartValues.add(new Key(account, profitCenter, partner, null));
		}
	}

	/** The OIDs of the ledgers the added accounts belong to. */
	Collection<Long> getAccountIds() {
		return Collections.unmodifiableSet(this.ledgerIds);
	}

	boolean containsAccount(@NotNull Account account) {
		return this.tuplesByAccount.containsKey(account);
	}

	/** The (partner, profit center) pairs with entries for the account. */
	Collection<Tuple<LegalEntityPartnerItem, ProfitCenter>> getTuples(@NotNull Account account) {
		return Collections.unmodifiableSet(this.tuplesByAccount.getOrDefault(account, Collections.emptySet()));
	}

	/**
	 * True when the import holds a start value for the combination: its values are then complete
	 * balances, and only their difference to the stored values is to be booked.
	 */
	boolean needsStartValueAdjustment(@NotNull Account account, @NotNull ProfitCenter profitCenter, @NotNull LegalEntityPartnerItem partner) {
		return this.withStartValues.contains(new Key(account, profitCenter, partner, null));
	}

	long getStartValue(Account account, ProfitCenter profitCenter, TransactionGroup group, LegalEntityPartnerItem partner) {
		return this.values.getOrDefault(new Key(account, profitCenter, partner, group), 0L);
	}

	@Nullable
	String getStartValueText(Account account, ProfitCenter profitCenter, TransactionGroup group, LegalEntityPartnerItem partner) {
		return this.texts.get(new Key(account, profitCenter, partner, group));
	}

	long getYtdValue(Account account, ProfitCenter profitCenter, TransactionType type, LegalEntityPartnerItem partner) {
		return this.values.getOrDefault(new Key(account, profitCenter, partner, type), 0L);
	}

	@Nullable
	String getYtdValueText(Account account, ProfitCenter profitCenter, TransactionType type, LegalEntityPartnerItem partner) {
		return this.texts.get(new Key(account, profitCenter, partner, type));
	}

	private static final class Key {
		private final Account account;
		private final ProfitCenter profitCenter;
		private final LegalEntityPartnerItem partner;
		@Nullable
		private final Identifiable transactionType;

		Key(Account account, ProfitCenter profitCenter, LegalEntityPartnerItem partner, @Nullable Identifiable transactionType) {
			this.account = account;
			this.profitCenter = profitCenter;
			this.partner = partner;
			this.transactionType = transactionType;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Key)) {
				return false;
			}
			final Key other = (Key) o;
			return this.account.equals(other.account) && this.profitCenter.equals(other.profitCenter)
					&& this.partner.equals(other.partner) && Objects.equals(this.transactionType, other.transactionType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.account, this.profitCenter, this.partner, this.transactionType);
		}
	}
}
