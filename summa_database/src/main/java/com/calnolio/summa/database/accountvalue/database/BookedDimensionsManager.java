package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.TransientTuple;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts the stored values per combination of value holder, financial value holder, time level,
 * currencies and partner; a combination is booked while its count is above 0. The queries look
 * at the booked combinations only.
 */
@Persistent
final class BookedDimensionsManager extends DefaultPersistentObject implements BookedDimensionsUsage, DefaultObjectGraphMember {

	/** One combination of the dimensions of a stored value; only the display currency may be null. */
	static final class BookedCombination {
		private final ValueHolder valueHolder;
		private final FinancialValueHolder financialValueHolder;
		private final TimeLevel timeLevel;
		private final TransactionCurrency transactionCurrency;
		@Nullable
		private final DisplayCurrency displayCurrency;
		private final LegalEntityPartner partner;

		BookedCombination(ValueHolder valueHolder, FinancialValueHolder financialValueHolder, TimeLevel timeLevel,
				TransactionCurrency transactionCurrency, @Nullable DisplayCurrency displayCurrency, LegalEntityPartner partner) {
			this.valueHolder = valueHolder;
			this.financialValueHolder = financialValueHolder;
			this.timeLevel = timeLevel;
			this.transactionCurrency = transactionCurrency;
			this.displayCurrency = displayCurrency;
			this.partner = partner;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof BookedCombination)) {
				return false;
			}
			BookedCombination that = (BookedCombination) o;
			return valueHolder.equals(that.valueHolder) && financialValueHolder.equals(that.financialValueHolder)
					&& timeLevel.equals(that.timeLevel) && transactionCurrency.equals(that.transactionCurrency)
					&& Objects.equals(displayCurrency, that.displayCurrency) && partner.equals(that.partner);
		}

		@Override
		public int hashCode() {
			return Objects.hash(valueHolder, financialValueHolder, timeLevel, transactionCurrency, displayCurrency, partner);
		}
	}

	BookedDimensionsManager() {
		setField(new PersistentHashMap<BookedCombination, Integer>(), Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<BookedCombination, Integer> counts() {
		return (PersistentMap<BookedCombination, Integer>) getField(Transaction.current());
	}

	@Override
	public void valueStored(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
			@NotNull TransactionCurrency transactionCurrency, @Nullable DisplayCurrency displayCurrency, @NotNull LegalEntityPartner partner) {
		BookedCombination key = new BookedCombination(valueHolder, financialValueHolder, timeLevel, transactionCurrency, displayCurrency, partner);
		Integer count = counts().get(key);
		counts().put(key, count == null ? 1 : count + 1);
	}

	@Override
	public void valueDeleted(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
			@NotNull TransactionCurrency transactionCurrency, @Nullable DisplayCurrency displayCurrency, @NotNull LegalEntityPartner partner) {
		BookedCombination key = new BookedCombination(valueHolder, financialValueHolder, timeLevel, transactionCurrency, displayCurrency, partner);
		Integer count = counts().get(key);
		if (count == null || count <= 1) {
			counts().remove(key);
		} else {
			counts().put(key, count - 1);
		}
	}

	private Stream<BookedCombination> booked(Predicate<BookedCombination> filter) {
		// A copy, so the stream isn't disturbed by values stored while it is read.
		return new java.util.ArrayList<>(counts().keySet()).stream().filter(filter);
	}

	private static boolean inTimeLevel(BookedCombination c, @Nullable TimeLevel restrictingTimeLevel) {
		return restrictingTimeLevel == null || restrictingTimeLevel.equals(c.timeLevel);
	}

	private static boolean inArea(BookedCombination c, FinancialArea financialArea) {
		return c.financialValueHolder instanceof ProfitCenter
				&& financialArea.equals(((ProfitCenter) c.financialValueHolder).getFinancialArea());
	}

	/** The holder and all holders below it in the value tree, a reference's target with what is below it. */
	private static Set<FinancialValueHolder> hierarchyOf(FinancialValueHolder root) {
		Set<FinancialValueHolder> result = new HashSet<>();
		Deque<FinancialValueHolder> open = new ArrayDeque<>();
		open.push(root);
		while (!open.isEmpty()) {
			FinancialValueHolder holder = open.pop();
			if (result.add(holder)) {
				if (holder instanceof OrganisationElementReference) {
					open.push(((OrganisationElementReference<?, ?>) holder).getTarget());
				}
				for (Iterator<? extends FinancialValueHolder> it = holder.getValueChildren(); it.hasNext(); ) {
					open.push(it.next());
				}
			}
		}
		return result;
	}

	@Override
	public Set<Account> getBookedAccounts() {
		return booked(c -> c.valueHolder instanceof Account).map(c -> (Account) c.valueHolder).collect(Collectors.toSet());
	}

	/**
	 * Looks at exact matches of the holders in both modes, which the contract allows for the mode
	 * that may mix hierarchies too.
	 */
	@Override
	public Set<TransactionCurrency> getBookedTransactionCurrencies(Account account, Set<? extends FinancialValueHolder> financialValueHolders, boolean ignoreHierarchy) {
		return booked(c -> c.valueHolder.equals(account) && financialValueHolders.contains(c.financialValueHolder))
				.map(c -> c.transactionCurrency).collect(Collectors.toSet());
	}

	@Override
	public Iterator<Journal> getBookedValuesJournals(Account account) {
		Set<Journal> journals = new LinkedHashSet<>();
		booked(c -> c.valueHolder.equals(account) && c.financialValueHolder instanceof ProfitCenter)
				.forEach(c -> journals.add(c.timeLevel.getJournal(((ProfitCenter) c.financialValueHolder).getFinancialArea())));
		return journals.iterator();
	}

	@Override
	public Set<ProfitCenter> getBookedProfitCenters(Account account, TimeLevel restrictingTimeLevel, FinancialArea financialArea) {
		return booked(c -> c.valueHolder.equals(account) && inTimeLevel(c, restrictingTimeLevel) && inArea(c, financialArea))
				.map(c -> (ProfitCenter) c.financialValueHolder).collect(Collectors.toSet());
	}

	@Override
	public Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(Set<? extends FinancialValueHolder> allFVH,
			BookableAccount account, TimeLevel restrictingTimelevel) {
		return booked(c -> c.valueHolder.equals(account) && inTimeLevel(c, restrictingTimelevel) && allFVH.contains(c.financialValueHolder)
				&& c.partner instanceof LegalEntityPartnerItem)
				.map(c -> (LegalEntityPartnerItem) c.partner).collect(Collectors.toSet());
	}

	@Override
	public Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItemsInFinancialValueHolderHierarchy(FinancialValueHolder allFVH,
			BookableAccount account, TimeLevel restrictingTimelevel) {
		return getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(hierarchyOf(allFVH), account, restrictingTimelevel);
	}

	/** The combinations booked on the unit or below it. */
	@Override
	public Stream<? extends Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedPartnerAndFinancialValueHolderCombinations(
			BookableAccount account, TimeLevel restrictingTimelevel, FinancialValueHolder financialValueUnit) {
		Set<FinancialValueHolder> holders = hierarchyOf(financialValueUnit);
		return booked(c -> c.valueHolder.equals(account) && inTimeLevel(c, restrictingTimelevel) && holders.contains(c.financialValueHolder)
				&& c.partner instanceof LegalEntityPartnerItem)
				.map(c -> new TransientTuple<>((LegalEntityPartnerItem) c.partner, c.financialValueHolder))
				.distinct();
	}

	@NotNull
	@Override
	public Set<DisplayCurrency> getAllBookedDisplayCurrencies(Account account, FinancialArea financialArea) {
		return booked(c -> c.displayCurrency != null && c.valueHolder.equals(account) && inArea(c, financialArea))
				.map(c -> c.displayCurrency).collect(Collectors.toSet());
	}

	/**
	 * The display currencies of the holder's values: those stored for it, and those of its reference's target or of its
	 * value children, from which its values are read where none are stored for it.
	 */
	@NotNull
	@Override
	public Set<DisplayCurrency> getAllBookedDisplayCurrencies(FinancialValueHolder financialValueUnit) {
		Set<DisplayCurrency> currencies = booked(c -> c.displayCurrency != null && c.financialValueHolder.equals(financialValueUnit))
				.map(c -> c.displayCurrency).collect(Collectors.toSet());
		if (financialValueUnit instanceof OrganisationElementReference) {
			currencies.addAll(getAllBookedDisplayCurrencies(((OrganisationElementReference<?, ?>) financialValueUnit).getTarget()));
		} else {
			financialValueUnit.getValueChildren().forEachRemaining(child -> currencies.addAll(getAllBookedDisplayCurrencies(child)));
		}
		return currencies;
	}

	@NotNull
	@Override
	public Set<DisplayCurrency> getAllBookedDisplayCurrencies(FinancialArea financialArea) {
		return booked(c -> c.displayCurrency != null && inArea(c, financialArea))
				.map(c -> c.displayCurrency).collect(Collectors.toSet());
	}

	/*  pseudogenerated code. do not edit below this line ****************************************/

	private PersistentMap<BookedCombination, Integer> bookedCombinations;

	BookedDimensionsManager(LogConstructorElement element) {
		super(element);
	}

	BookedDimensionsManager(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return bookedCombinations;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		bookedCombinations = (PersistentMap<BookedCombination, Integer>) value;
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "bookedCombinations";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object getField(Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, 0, txn);
	}

	private void setField(Object value, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, 0, value, txn);
	}
	/*  end of pseudogenerated code **************************************************************/
}
