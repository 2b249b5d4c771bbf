package com.calnolio.summa.database.model.financial.accounttype;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.changeactions.AVABChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.StructureChangeEntryUpdateValidator;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.EntryExtentEnhancer;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.txn.Transaction;

/**
 * Collects the account type owners, accounts, business events and profit
 * centers affected by an account type change, so that the change and the
 * resulting value updates can be done together.
 */
public class AccountTypeChanger {

	/**
	 * Insertion-ordered sets and maps keep the order in which owners, accounts and events are
	 * changed the same as the order they were found in.
	 */
	private final Set<AccountTypeOwner> owners = new LinkedHashSet<>();
	private final Set<Account> accounts = new LinkedHashSet<>();
	private final Set<ProfitCenter> profitCenters = new LinkedHashSet<>();
	private final Map<BusinessEvent, MyAccountSet> accountSetsByEvent = new LinkedHashMap<>();
	private final AccountType accountType;
	private final List<BusinessEvent> pendingEvents = new ArrayList<>();
	/**
	 * entryEvents and entryChangeAccounts are parallel lists: index i of one belongs to index i of
	 * the other. Only classifyEvents fills them, and it always adds to both.
	 */
	private final List<BusinessEvent> entryEvents = new ArrayList<>();
	private final List<Set<Account>> entryChangeAccounts = new ArrayList<>();
	/**
	 * Stays null until an account with a value type change has entries in the actual time level.
	 */
	private Month earliestMonth;

	AccountTypeChanger(AccountType accountType) {
		this.accountType = accountType;
	}


	/**
	 * Registers all affected data structures related to the passed account.
	 *
	 * @param account the account whose business events are analyzed.
	 * @param accountType the current account type of the affected account.
	 * @param onlyAddToConsolidatables Is true if only consolidatables should
	 * be collected
	 */
	void collectAffected(Account account, AccountType accountType, boolean onlyAddToConsolidatables) {

		/*
		 * accountType may be null.
		 */
		final boolean login = accountType != null;
		// login is false for an account without a type. Such an account never counts as a value
		// type change or as a sub ledger case.
		final boolean valueTypeChange = login && (accountType.getValueType() != this.accountType.getValueType());
		// For a sub ledger account whose value type changes, every one of its events needs an
		// entry update.
		final boolean isSubLedger = ModelRoot.isModelInitialized() && (login && account.isSubLedger() && valueTypeChange);

		if (!onlyAddToConsolidatables) {
			/*
			 * register the account for the account type change; a value type
			 * change also requires recalculating the actual time level.
			 */
			trackAccount(account, valueTypeChange);
		}

		/*
		 * iterate the business events of the account and, if needed, of its
		 * sub ledger accounts.
		 */
		final IteratorUtil.MultipleIterator<BusinessEvent> records = new IteratorUtil.MultipleIterator<>(EntryManager.getBusinessEvents(account));

		/*
		 * Handle carried-forward accounts.
		 */
		final Set<Account> entryChangeAccounts = new HashSet<>();
		// The account itself is always among the entry change accounts.
		entryChangeAccounts.add(account);
		// Sub ledger accounts are added only when the carried-forward account has no business
		// events of its own.
		if (
			!records.hasNext() &&
			account instanceof BookableAccount &&
			((BookableAccount) account).isGeneralLedgerCarriedForwardAccount()
		) {
			for (final BookableAccount subAccount : SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().getSubLedgerAccountsOrNullFor((BookableAccount) account)) {
				records.addIterator(EntryManager.getBusinessEvents(subAccount));
				entryChangeAccounts.add(subAccount);
			}
		}

		/*
		 * collect the business events that need a decimal digit change or an
		 * entry update; otherwise only the profit centers of their financial
		 * area are collected.
		 */
		final IteratorUtil.RemoveDuplicateIterator<BusinessEvent> iter = new IteratorUtil.RemoveDuplicateIterator<>(records);
		while (iter.hasNext()) {

			final BusinessEvent be = iter.next();
			final FinancialArea area = be.getFinancialArea();

			// This does not depend on the event, so it is the same for every event of the account.
			boolean needsDecimalDigitChange = this.hasDecimalChange(accountType);
			boolean needsUpdate = isSubLedger || needsProfitCenterUpdate(area, accountType, be.getTimeLevel());

			// With onlyAddToConsolidatables, no event is registered; only profit centers are
			// collected.
			if (!onlyAddToConsolidatables && (needsDecimalDigitChange || needsUpdate)) {

				MyAccountSet accounts = this.accountSetsByEvent.get(be);
				if (accounts == null) {
					accounts = new MyAccountSet();
					this.accountSetsByEvent.put(be, accounts);
				}
				// A decimal change takes precedence. When both are needed, the account is only
				// registered as a decimal account. The event then gets a whole update instead of
				// entry updates.
				if (needsDecimalDigitChange && login) {
					accounts.addDecimalAccount(accountType.getStoredDecimals(), account);
				} else {
					accounts.addEntryAccounts(entryChangeAccounts);
				}

			} else {

				// Events that need neither kind of change still add their area and all its profit
				// centers as changed consolidatables.
				profitCenters.add(area);
				profitCenters.addAll(IteratorUtil.buildSet(area.getAllProfitCenters()));

			}

		}
	}


	/**
	 * Cancels the entry updates of the collected business events.
	 */
	void cancelEntryUpdates() {

		// Walks the same event and account pairs as applyEntryUpdates. It finds nothing until
		// registerOwners has classified the events.
		EntryExtentEnhancer eUpdatesToCancel = new EntryExtentEnhancer();

		for (int i = 0; i < entryChangeAccounts.size(); i++) {
			Set<Account> entryAccounts = entryChangeAccounts.get(i);
			BusinessEvent event = entryEvents.get(i);

			for (Account account : entryAccounts) {
				// The context flag defaults to TRUE, so only accounts that have it explicitly set
				// to false are skipped.
				if ((Boolean) Transaction.current().getContext(account, "shouldDoEntriesRecalculation", Boolean.TRUE)) {

					Iterator<BookingEntry> entries = EntryManager.getEntries(event, account);

					while (entries.hasNext()) {

						BookingEntry entry = entries.next();
						eUpdatesToCancel.cancelUpdates(entry);

					}
				}
			}
		}

		if (eUpdatesToCancel.getAVUpdateCount() > 0) {
			AccountValueStoringEngine.executeEnhancer(eUpdatesToCancel);
		}

	}


	/**
	 * Changes the account types of the collected owners and accounts to the
	 * new account type.
	 */
	void changeOwnerAccountTypes(boolean affectAllTimeLevels, boolean applyCurrencyEingliederung) {

		// Owners are changed before accounts. The changer is passed along so their change logic
		// can work with the collected state.
		for (AccountTypeOwner owner : owners) {
			owner.changeAccountType(accountType, affectAllTimeLevels, this, applyCurrencyEingliederung);
		}
		for (Account account : accounts) {
			account.changeAccountType(accountType, affectAllTimeLevels, this, applyCurrencyEingliederung);
		}
	}


	/**
	 * Updates the investigated business events.
	 */
	void updatePendingEvents() {

		if (!pendingEvents.isEmpty()) {

			BusinessEvent[] events = pendingEvents.toArray(new BusinessEvent[] {});
			// Cleared before the update, so a second call does nothing. accountSetsByEvent is kept
			// for the lookup in the lambda.
			pendingEvents.clear();

			/*
			 * each business event gets the decimal change container of its
			 * collected accounts.
			 */
			AccountValueStoringEngine.updateBusinessEvents(events, pushBe -> this.accountSetsByEvent.get(pushBe).createDecimalChangeContainer(pushBe), StructureChangeEntryUpdateValidator.getAccountTypeChangeValidatorInstance(), null);

		}
	}


	/**
	 * Registers all items of a Set of AccountTypeOwners (which usually is the
	 * relevant AccountTypeOwner set of a ValueHolder), to associate this data
	 * structures in the AccountTypeChanger.
	 * <br>
	 * Accounts are analyzed with
	 * {@link #collectAffected(Account, AccountType, boolean)}, all other
	 * owners are registered directly.
	 *
	 * @param accountTypeOwners a set of AccountTypeOwners
	 */
	void registerOwners(Set<AccountTypeOwner> accountTypeOwners) {

		for (AccountTypeOwner owner : accountTypeOwners) {

			// Accounts go to accounts via collectAffected, not to owners, so
			// changeOwnerAccountTypes changes them in its second loop.
			if (owner instanceof Account) {
				collectAffected(((Account) owner), owner.getAccountType(), false);
			} else {
				owners.add(owner);
			}

			if (owner instanceof ReferencePosition) {
				/*
				 * a reference position links to other value holders, so the
				 * accounts depending on them are collected as well, but only
				 * for the profit center updates.
				 */
				List<ValueHolder> listOfReferenced = ((ReferencePosition) owner).getReferencedValueHolders();
				Set<AccountTypeOwner> set_aos = new HashSet<>();
				for (ValueHolder infest_ref_vh : listOfReferenced) {
					set_aos.addAll(infest_ref_vh.getAllDependentAccountTypeOwners());
				}
				for (AccountTypeOwner ao : set_aos) {
					if (ao instanceof Account) {
						// Referenced accounts only add profit centers. Their own type is not
						// changed.
						collectAffected(((Account) ao), ao.getAccountType(), true);
					}
				}
			}
		}

		// Runs after all owners are analyzed. Each call appends all events collected so far.
		classifyEvents();
	}


	/**
	 * Updates entries of the investigated business events.
	 */
	void applyEntryUpdates() {

		/*
		 * update all entries.
		 */
		final EntryExtentEnhancer update_events_enhancer = new EntryExtentEnhancer();

		for (int i = 0; i < entryChangeAccounts.size(); i++) {
			Set<Account> entryAccounts = entryChangeAccounts.get(i);
			BusinessEvent event = entryEvents.get(i);

			for (Account account : entryAccounts) {

				if ((Boolean) Transaction.current().getContext(account, "shouldDoEntriesRecalculation", Boolean.TRUE)) {
					final Iterator<BookingEntry> iter = EntryManager.getEntries(event, account);
					while (iter.hasNext()) {
						update_events_enhancer.createUpdates(iter.next());
					}
				}
			}
		}

		if (update_events_enhancer.getAVUpdateCount() > 0) {
			AccountValueStoringEngine.executeEnhancer(update_events_enhancer);
		}
		if (!profitCenters.isEmpty()) {
			// ChangeAction does nothing on execute. It only reports these profit centers as the
			// changed consolidatables.
			LNValueStorage.current().accountValueChange(new ChangeAction(profitCenters));
		}

	}


	/**
	 * Schedules a model edit event for each registered owner.
	 */
	void scheduleModelEditEvents() {

		for (AccountTypeOwner owner : owners) {
			owner.scheduleModelEditEvent();
		}
	}


	void notifyActualTimeLevelChanged() {
		// Only when some tracked account had a value type change with actual entries. The end
		// month is passed as null.
		if (this.earliestMonth != null && SummaRoot.isModelInitialized()) {
			/*
			 * trigger updates of all account values affected by the account type change
			 */
			SummaRoot.current().getTimeLevelModel().actualTimeLevelValuesChanged(this.earliestMonth, null);
		}
	}


	private void trackAccount(Account account, boolean needsAccoundValueUpdates) {
		this.accounts.add(account);

		if (needsAccoundValueUpdates) {
			/*
			 * find the earliest change month to be able to notify the related account value that its actual timelevel shall be recalculated
			 */
			EntryManager.getEntries(account, SummaRoot.current().getTimeLevelModel().getActualTimeLevel()).forEachRemaining(entry -> {
				final Month month = LisaTimeLegacyUtil.dataMonthToLisaMonth((ln.base_data.time.point.Month) ln.base_data.time.point.Month.TYPE.convert((Data) entry.getDay()));

				// Keeps the earliest month over all tracked accounts. Example: entries in March
				// and January give January.
				if ((this.earliestMonth == null) || this.earliestMonth.after(month)) {
					this.earliestMonth = month;
				}
			});
		}
	}


	private boolean hasDecimalChange(AccountType accountType) {
		// A null old or new type or unit type 11 never counts as a decimal change.
		return this.accountType != null && accountType != null && accountType.getUnitType() != 11 && accountType.getStoredDecimals() != this.accountType.getStoredDecimals();
	}


	private boolean needsProfitCenterUpdate(FinancialArea area, AccountType accountType, TimeLevel timeLevel) {
		// Archived time levels never need a profit center update.
		if (timeLevel.isArchived()) {
			return false;
		}
		/*
		 * update profit centers if owners are registered and one of them or
		 * the new account type has no account type.
		 */
		if (!this.owners.isEmpty() && (hasOwnerWithoutAccountType() || this.accountType == null)) {
			return true;
		}
		else if (area.getCurrencySupport().getActiveCurrencyConversions().isEmpty()) {
			/*
			 * no update needed without active currency conversions.
			 */
			return false;
		}
		else {
			// Reached only with active currency conversions. An update is needed when either the
			// old or the new unit type is 11.
			return ((accountType != null && accountType.getUnitType() == 11) || this.accountType.getUnitType() == 11);
		}

	}


	private boolean hasOwnerWithoutAccountType() {
		for (AccountTypeOwner atOwner : this.owners) {
			if (atOwner.getAccountType() == null) {
				return true;
			}
		}
		return false;
	}


	private void classifyEvents() {

		/*
		 * events with decimal changes are updated as a whole, the others get
		 * entry updates.
		 */
		for (Map.Entry<BusinessEvent, MyAccountSet> entry : accountSetsByEvent.entrySet()) {
			BusinessEvent event = entry.getKey();
			MyAccountSet set = entry.getValue();

			if (set.hasDecimalAccounts()) {

				/*
				 * event has decimal change
				 */
				pendingEvents.add(event);

			} else {

				/*
				 * event has update
				 */
				entryEvents.add(event);
				entryChangeAccounts.add(set.getEntryChangeAccounts());
			}
		}
	}

	private static class ChangeAction implements AVABChangeAction<ProfitCenter> {

		private Set<ProfitCenter> profitCenters;

		public ChangeAction(Set<ProfitCenter> profitCenters) {
			this.profitCenters = profitCenters;
		}

		@Override
		public void execute() {
			// do nothing
		}

		@Override
		public boolean allConsolidatablesChanged() {
			return false;
		}

		@Override
		public Set<ProfitCenter> getChangedConsolidatables() {
			return this.profitCenters;
		}

	}

	/**
	 * An inner class, so the container can read the new type's stored decimals from the enclosing
	 * changer.
	 */
	private class MyAccountSet {

		private Map<Integer, Set<Account>> accountsByDecimals;
		private Set<Account> entryAccounts;

		private boolean hasDecimalAccounts() {
			return accountsByDecimals != null;
		}

		private void addDecimalAccount(int accountTypeDecimals, Account account) {

			if (accountsByDecimals == null) {
				accountsByDecimals = new HashMap<>();
			}

			// Accounts are grouped by their old stored decimals.
			Set<Account> accounts = accountsByDecimals.get(accountTypeDecimals);
			if (accounts == null) {
				accounts = new HashSet<>();
				accountsByDecimals.put(accountTypeDecimals, accounts);
			}
			accounts.add(account);
		}

		private void addEntryAccounts(Set<Account> accounts) {

			if (this.entryAccounts == null) {
				this.entryAccounts = new HashSet<>();
			}
			this.entryAccounts.addAll(accounts);
		}

		public Set<Account> getEntryChangeAccounts() {
			// Never null for events that reach classifyEvents without decimal accounts, since
			// addEntryAccounts was called for them.
			return this.entryAccounts;
		}

		@SuppressWarnings("unchecked")
		private BusinessEventDataContainer createDecimalChangeContainer(BusinessEvent be) {

			if (accountsByDecimals == null) {
				return null;
			}

			// Generic arrays cannot be created directly, hence the raw array and the suppressed
			// warning.
			Set<Account>[] accounts = new Set[accountsByDecimals.size()];

			int[] accountTypeDecimals = new int[accounts.length];
			int[] globalDecimals = new int[accounts.length];

			int i = 0;
			for (Map.Entry<Integer, Set<Account>> entry : accountsByDecimals.entrySet()) {

				accounts[i] = entry.getValue();
				accountTypeDecimals[i] = entry.getKey().intValue();
				// Every group gets the same target. Example: old decimals 2 and 4 with a new type
				// of 3 give {2,4} and {3,3}; the group order follows the HashMap.
				globalDecimals[i] = AccountTypeChanger.this.accountType.getStoredDecimals();
				i++;
			}

			return be.decimalDigitsChanged(accounts, accountTypeDecimals, globalDecimals);
		}

	}
}
