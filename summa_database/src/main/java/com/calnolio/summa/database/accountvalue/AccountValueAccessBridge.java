package com.calnolio.summa.database.accountvalue;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.TechnicalValueArrayComputable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.DefaultValueArray;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.EmptyValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.Revision;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for reading account values: turns an {@link AccountValueKey} into a {@link ValueArray}
 * of running totals, computed by the calculated position itself or read from the value storage.
 */
public final class AccountValueAccessBridge {

	/** Year-to-date OID meaning "calendar year"; it starts the year in month 0. */
	private static final long CALENDAR_YEAR_TO_DATE_OID = 4001L;
	/** Transaction type OID meaning "all transaction types". */
	private static final long ALL_TRANSACTION_TYPES_OID = -9999L;
	/** Display currency OID meaning "no display currency". */
	private static final long NO_DISPLAY_CURRENCY_OID = -123L;
	/** Keys read per getter when loading in chunks. */
	private static final int CHUNK_SIZE = 500;

	private AccountValueAccessBridge() {
	}

	@NotNull
	public static ValueArray getValue(@NotNull AccountValueKey key) {
		return getValue(key, true);
	}

	@NotNull
	public static ValueArray getValue(@NotNull AccountValueKey key, boolean cacheValues) {
		return loadValueArray(LNValueStorage.current(), Transaction.current().getRevision(), key, cacheValues, false);
	}

	@NotNull
	public static ValueArray[] getValues(@NotNull AccountValueKey[] keys) {
		return getValues(Arrays.asList(keys), true, false);
	}

	@NotNull
	public static ValueArray[] getValues(@NotNull List<AccountValueKey> keys) {
		return getValues(keys, true, false);
	}

	@NotNull
	public static ValueArray[] getValues(@NotNull List<AccountValueKey> keys, boolean cacheValues, boolean allowWarnings) {
		return getValues(keys, cacheValues, allowWarnings, false);
	}

	/**
	 * Result position i holds the array of key i. With inChunks the keys are read by one getter per
	 * CHUNK_SIZE keys; all getters run in the calling thread, as they read its transaction.
	 */
	@NotNull
	public static ValueArray[] getValues(@NotNull List<AccountValueKey> keys, boolean cacheValues, boolean allowWarnings,
			boolean inChunks) {
		final ValueArray[] result = new ValueArray[keys.size()];
		final int chunk = inChunks ? CHUNK_SIZE : Math.max(1, keys.size());
		for (int start = 0; start < keys.size(); start += chunk) {
			final IndexedValueArrays part = new ValueArrayGetter(start, Math.min(keys.size(), start + chunk), keys,
					cacheValues, allowWarnings).call();
			final ValueArray[] arrays = part.getValueArray();
			System.arraycopy(arrays, 0, result, part.getIndex(), arrays.length);
		}
		return result;
	}

	/** Reads with the storage's key; forFlowValue makes every get type read the period's change. */
	@NotNull
	public static ValueArray getValue(@NotNull MutableValueKey key, boolean forFlowValue) {
		if (key.getValueHolder() instanceof CalculatedPosition) {
			return ((CalculatedPosition) key.getValueHolder()).getValue(toAccountValueKey(key),
					forFlowValue ? ValueArray.GET_INC_AND_DEC : null);
		}
		return toValueArray(LNValueStorage.current().getValue(Transaction.current().getRevision(), key), key,
				forFlowValue ? ValueArray.GET_INC_AND_DEC : null, 0);
	}

	@NotNull
	public static ValueArray getValue(@NotNull MutableValueKey key) {
		return getValue(key, false);
	}

	/**
	 * An invalid key throws, or with allowWarnings is logged and read as an empty array. Without
	 * cacheValues the array is computed afresh instead of going through the transient cache.
	 */
	@NotNull
	static ValueArray loadValueArray(@NotNull LNValueStorage storage, @NotNull Revision revision,
			@NotNull AccountValueKey key, boolean cacheValues, boolean allowWarnings) {
		if (!key.isValid()) {
			if (allowWarnings) {
				Logger.warning(Text.safeValueOf("Invalid account value key: " + key));
				return EmptyValueArray.instance;
			}
			throw new IllegalArgumentException("Invalid account value key: " + key);
		}
		if (!(IdentifiableManager.current().getIdentifiableThrowRuntimeException(key.getValueHolderOID()) instanceof ValueHolder)) {
			// a position that holds no values, such as a separator line (EmptyPosition), reads as empty
			return EmptyValueArray.instance;
		}
		final MutableValueKey mutableKey = new MutableValueKey(key);
		if (mutableKey.getValueHolder() instanceof CalculatedPosition) {
			return ((CalculatedPosition) mutableKey.getValueHolder()).getValue(key, null);
		}
		resolvePlaceholders(mutableKey);
		final TechnicalValueArray technical = cacheValues ? storage.getValue(revision, mutableKey)
				: new TechnicalValueArrayComputable(storage).compute(mutableKey, revision);
		return toValueArray(technical, mutableKey, null, getYearToDateStart(key));
	}

	/**
	 * Puts in what the key's placeholders stand for, as the values are stored: the display currency of the holder's
	 * default transaction currency for the default display currency, and the transaction types a query transaction
	 * type queries (the default of a cube's slice and of the client's transaction type choice).
	 */
	private static void resolvePlaceholders(@NotNull MutableValueKey key) {
		final DisplayCurrency displayCurrency = key.getDisplayCurrency();
		if (displayCurrency != null && displayCurrency.isDefaultDisplayCurrency()) {
			key.setDisplayCurrency(key.getFinancialValueHolder().getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());
		}
		final List<Long> types = new ArrayList<>();
		for (long type : key.getTransactionTypeOIDs()) {
			final Object transactionType = type == ALL_TRANSACTION_TYPES_OID ? null : IdentifiableManager.current().getIdentifiableThrowRuntimeException(type);
			if (transactionType instanceof QueryTransactionType) {
				Arrays.stream(((QueryTransactionType) transactionType).getTransactionTypesToQuery()).forEach(types::add);
			} else {
				types.add(type);
			}
		}
		key.setTransactionType(types.contains(ALL_TRANSACTION_TYPES_OID) ? new long[] { ALL_TRANSACTION_TYPES_OID }
				: types.stream().mapToLong(Long::longValue).toArray());
	}

	private static ValueArray toValueArray(TechnicalValueArray technical, MutableValueKey key, @Nullable Byte defaultGetType,
			int ytdStart) {
		final ValueHolder valueHolder = key.getValueHolder();
		final AccountType accountType = valueHolder.getAccountType();
		return new DefaultValueArray(technical.getOffset(), runningTotals(technical),
				key.getTimeLevel().getMonthRange().getFirstMonth(), getDecimalDigits(key, accountType),
				hasInvertedValues(valueHolder), toValueArrayType(accountType), defaultGetType, ytdStart);
	}

	private static AccountValueKey toAccountValueKey(MutableValueKey key) {
		return AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(key.getValueHolder().getObjectID())
				.setConsolidatableOID(key.getFinancialValueHolder().getObjectID())
				.setTimeLevelOID(key.getTimeLevel().getObjectID())
				.setValuationLevelOID(key.getValuationLevel().getObjectID())
				.setTransactionCurrencyOID(key.getTransactionCurrency().getObjectID())
				.setDisplayCurrencyOID(key.getDisplayCurrency() == null ? NO_DISPLAY_CURRENCY_OID : key.getDisplayCurrency().getObjectID())
				.setTransactionTypeOIDs(key.getTransactionTypeOIDs())
				.setYearToDateOID(CALENDAR_YEAR_TO_DATE_OID)
				.setLegalEntityPartnerValueProviderOID(key.getLegalEntityPartner().getObjectID()));
	}

	/** Values are shown inverted for credit value holders. */
	public static boolean hasInvertedValues(@NotNull ValueHolder valueHolder) {
		return valueHolder.getDebitCreditType() == DebitCreditType.CREDIT;
	}

	/**
	 * Splits a period of the base time level into the part read from the actual time level (before
	 * the base level's usable range) and the part read from the base level. Either part may be
	 * null; null as a whole when the period lies after the base level's range.
	 */
	@Nullable
	public static Period[] calculateActualAndPlanningPart(@NotNull TimeLevel baseLevel, @NotNull TimeLevel actualTimeLevel,
			@NotNull Period period) {
		if (baseLevel == actualTimeLevel || baseLevel.isActualTimeLevel()) {
			return new Period[] { period, null };
		}
		final MonthRange usable = baseLevel.getUsableMonthRange();
		final MonthRange planning = usable.getInterSection(period.toMonthRange());
		if (planning == null) {
			return period.getLastMonth().before(usable.getFirstMonth()) ? new Period[] { period, null } : null;
		}
		final Month firstPlanningMonth = planning.getFirstMonth();
		final Period actual = period.getFirstMonth().before(firstPlanningMonth)
				? PeriodFactory.createMonthRange(period.getFirstMonth(), firstPlanningMonth.createMonth(-1))
				: null;
		return new Period[] { actual, planning };
	}

	/**
	 * Reads the parts from calculateActualAndPlanningPart: the actual part with the key moved to the
	 * actual time level (built in the given holder), the planning part with the key as given.
	 */
	@NotNull
	public static ValueElement processValue(@NotNull AccountValueKey key, @NotNull Period[] periods, byte getType,
			@NotNull AccountValueKey.ParameterHolder holder) {
		final DefaultValueArrayElement element = new DefaultValueArrayElement(getType);
		if (periods[0] != null) {
			final TimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel()
					.getActualTimeLevel();
			fill(holder, key).setTimeLevelOID(actualTimeLevel.getObjectID());
			element.addActualPart(getValue(AccountValueKey.create(holder)), periods[0]);
		}
		if (periods.length > 1 && periods[1] != null) {
			element.addPlanningPart(getValue(key), periods[1]);
		}
		return element;
	}

	private static AccountValueKey.ParameterHolder fill(AccountValueKey.ParameterHolder holder, AccountValueKey key) {
		return holder.setValueHolderOID(key.getValueHolderOID())
				.setConsolidatableOID(key.getConsolidatableOID())
				.setTimeLevelOID(key.getTimeLevelOID())
				.setValuationLevelOID(key.getValuationLevelOID())
				.setTransactionCurrencyOID(key.getTransactionCurrencyOID())
				.setDisplayCurrencyOID(key.getDisplayCurrencyOID())
				.setTransactionTypeOIDs(key.getTransactionTypeOIDs())
				.setYearToDateOID(key.getYearToDateOID())
				.setLegalEntityPartnerValueProviderOID(key.getLegalEntityPartnerValueProviderOID());
	}

	/** The storage keeps one change per month; value arrays hold running totals. */
	private static long[] runningTotals(TechnicalValueArray technical) {
		final long[] values = technical.getArrayCopy();
		for (int i = 1; i < values.length; i++) {
			values[i] += values[i - 1];
		}
		return values;
	}

	/** Currency values use the display currency's digits (else the transaction currency's). */
	private static int getDecimalDigits(MutableValueKey key, @Nullable AccountType accountType) {
		if (accountType != null && accountType.getUnitType() != AccountType.UNIT_CURRENCY) {
			return accountType.getStoredDecimals();
		}
		final DisplayCurrency displayCurrency = key.getDisplayCurrency();
		return displayCurrency != null ? displayCurrency.getDecimalDigits() : key.getTransactionCurrency().getDecimalDigits();
	}

	private static int toValueArrayType(@Nullable AccountType accountType) {
		if (accountType == null) {
			return ValueArray.TYPE_CURRENCY;
		}
		switch (accountType.getUnitType()) {
			case AccountType.UNIT_PERCENTAGE:
				return ValueArray.TYPE_PERCENTAGE;
			case AccountType.UNIT_QUANTITY:
				return ValueArray.TYPE_UNIT;
			default:
				return ValueArray.TYPE_CURRENCY;
		}
	}

	private static int getYearToDateStart(AccountValueKey key) {
		return key.getYearToDateOID() == CALENDAR_YEAR_TO_DATE_OID ? 0
				: ((YearToDateValue) IdentifiableManager.current().getIdentifiableThrowRuntimeException(key.getYearToDateOID())).getMonth();
	}

	/** Picks one of several identifiables found under the same name; null leaves the choice to the caller. */
	public interface NameManagerFinderCallBack<T extends ManagedNameIdentifiable> {
		@Nullable
		T validateEntries(@NotNull Iterator<T> entries, @NotNull UIText notFoundMessage);
	}

	/**
	 * Among holders of one name in the consolidation hierarchy, takes the single consolidation unit,
	 * else the single value holder; null when that leaves no single one.
	 */
	public static class ConsolidationValueHolderFinderCallBack implements NameManagerFinderCallBack<FinancialValueHolder> {
		@Override
		@Nullable
		public FinancialValueHolder validateEntries(@NotNull Iterator<FinancialValueHolder> entries, @NotNull UIText notFoundMessage) {
			final List<Object> candidates = new ArrayList<>();
			while (entries.hasNext()) {
				candidates.add(entries.next());
			}
			final Object unit = single(candidates, FinancialConsolidatable.class);
			return (FinancialValueHolder) (unit != null ? unit : single(candidates, FinancialValueHolder.class));
		}

		@Nullable
		private static Object single(List<Object> candidates, Class<?> type) {
			Object found = null;
			for (Object candidate : candidates) {
				if (type.isInstance(candidate)) {
					if (found != null) {
						return null;
					}
					found = candidate;
				}
			}
			return found;
		}
	}
}
