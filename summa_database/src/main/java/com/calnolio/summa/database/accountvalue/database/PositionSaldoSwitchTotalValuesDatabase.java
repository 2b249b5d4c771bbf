/*
 * Stores saldo switch total values grouped by financial position, with one multi-key index per
 * position whose keys are value holder, time level, valuation level, display currency, partner and
 * transaction type, in that order. Values enter through getOrCreateValue, which looks up all six
 * keys and otherwise builds a new value, creating the position's index on first use. The
 * getValuesFor and query methods read leading parts of the same key order and return an empty
 * iterator when a position has no index. Counting, clearing by valuation level, regrouping and
 * applyToIndexes walk every index in the shared position map, which is the object's single
 * persistent field, exposed through the _ln_ methods.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.SummaFieldKeyIndex;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.indices.MultiKeyIndex;
import ln.imdb.persistent.indices.TreeChangeListBasedMultiKeyIndex;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public class PositionSaldoSwitchTotalValuesDatabase extends AbstractValueDatabase<PersistentPositionSaldoSwitchTotalValue>
implements DefaultObjectGraphMember {
	/**
	 * Added to a field index before it reaches the change manager in readFieldValue and
	 * writeFieldValue; at 0 the index passes through unchanged.
	 */
	private static int zeroIndex = 0;

	private static int oneIndex = 1;

	/**
	 * A position missing from this map has no values, and every reader here returns an empty
	 * result or false for it rather than failing.
	 */
	private PersistentMap<FinancialPosition, MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue>> saldoSwitchPositionValueMap;

	PositionSaldoSwitchTotalValuesDatabase() {
		this.saldoSwitchPositionValueMap = new PersistentHashMap();
	}

	@Override
	public TechnicalValueArray getTechnicalValueArray(final MutableValueKey key) {
		// Builds one technical value array by summing every value that the inherited iterateValues
		// yields for this key.
		return AccountValueUtils.sumValues(this.iterateValues(key));
	}

	static PositionSaldoSwitchTotalValuesDatabase getCurrentDatabase() {
		return LNValueStorage.current().getSaldoSwitchValueDatabase();
	}

	@Override
	@NotNull
	Iterator<PersistentPositionSaldoSwitchTotalValue> openIterator(
			@NotNull final ValueHolder ownerKey,
			@NotNull final FinancialValueHolder valueHolder,
			@NotNull final TimeLevel timeLevel,
			@NotNull final ValuationLevel valuationLevel,
			@Nullable final DisplayCurrency currency,
			@NotNull final LegalEntityPartner legalEntityPartner,
			@NotNull final TransactionCurrency transactionCurrency) {

		// The cast requires the owner key to be a position; any other ValueHolder type makes it
		// throw ClassCastException.
		final FinancialPosition position = (FinancialPosition) ownerKey;
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(position);
		if (index != null) {
			// Only five keys are passed, so the lookup matches every transaction type stored under
			// this partner.
			return index.getElements(
					valueHolder,
					timeLevel.getByteID(),
					valuationLevel.getByteID(),
					AccountValueUtils.currencyIdOrDefault(currency),
					legalEntityPartner.getShortID());
		} else {
			return IteratorUtil.getEmptyIterator();
		}
	}

	boolean isUnregistered(
			@NotNull final PersistentPositionSaldoSwitchTotalValue value) {
		final FinancialPosition position = (FinancialPosition) value.getValueHolder();
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(position);
		if (index == null) {
			return true;
		} else {
			// Looks up all six keys and then compares by identity, so a distinct instance with
			// equal keys does not make the value count as registered.
			final Iterator<?> elements = index.getElements(
					value.getFinancialValueHolder(),
					value.getTimeLevelID(),
					value.getValuationLevelID(),
					value.getDisplayCurrencyID(),
					value.getLegalEntityPartnerID(),
					value.getTransactionTypeID());
			while (elements.hasNext()) {
				if (elements.next() == value) {
					return false;
				}
			}

			return true;
		}
	}

	void addValue(
			@NotNull final PersistentPositionSaldoSwitchTotalValue value) {
		AccountValueUtils.removeValue(this.saldoSwitchPositionValueMap, value);
	}

	PersistentPositionSaldoSwitchTotalValue getOrCreateValue(
			final FinancialPosition symbol,
			final FinancialValueHolder valueHolder,
			final TimeLevel timeLevel,
			final ValuationLevel valuationLevel,
			@Nullable final DisplayCurrency displayCurrency,
			final LegalEntityPartnerItem partnerItem,
			final TransactionType transactionType) {

		// Checks for an existing value with the same six keys first, so repeated calls with the
		// same arguments return the stored instance.
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> positionIndex = this.saldoSwitchPositionValueMap
				.get(symbol);

		if (positionIndex != null) {
			final Iterator<PersistentPositionSaldoSwitchTotalValue> iterator = positionIndex
					.getElements(
							valueHolder,
							timeLevel.getByteID(),
							valuationLevel.getByteID(),
							AccountValueUtils.currencyIdOrDefault(displayCurrency),
							partnerItem.getShortID(),
							transactionType.getShortID());
			if (iterator.hasNext()) {
				return iterator.next();
			}
		}

		// Reached both when the position has no index yet and when its index holds no match;
		// createValue handles both cases.
		return this.createValue(
				symbol,
				valueHolder,
				timeLevel,
				valuationLevel,
				displayCurrency,
				partnerItem,
				transactionType);
	}

	@Override
	Iterator<PersistentPositionSaldoSwitchTotalValue> queryValues(
			@Nullable final Iterator<PersistentPositionSaldoSwitchTotalValue> iter, final MutableValueKey key) {
		final LegalEntityPartner partner = key.getLegalEntityPartner();
		// Only a partner that is a query item triggers a lookup; for any other partner the method
		// returns null, and the incoming iterator is not used in either case.
		final boolean useQuery = partner instanceof LegalEntityPartnerItem
				&& ((LegalEntityPartnerItem) partner).isQuery();
		Iterator<PersistentPositionSaldoSwitchTotalValue> positionValues = null;
		if (useQuery) {
			// The lookup stops at display currency, so it returns values for all partners and
			// transaction types under that currency.
			positionValues = this.getValuesForCurrencyKey(
				key.getValueHolder(),
				key.getFinancialValueHolder(),
				key.getTimeLevel(),
				key.getValuationLevel(),
				key.getDisplayCurrency());
		}
		return positionValues;
	}

	@Override
	Iterator<PersistentPositionSaldoSwitchTotalValue> filterValues(
			@Nullable final Iterator<PersistentPositionSaldoSwitchTotalValue> iter, final MutableValueKey key) {
		return iter;
	}

	@NotNull
	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForCurrencyKey(
			@NotNull final ValueHolder positionKey,
			@NotNull final FinancialValueHolder valueHolder,
			@NotNull final TimeLevel timeLevel,
			@NotNull final ValuationLevel valuationLevel,
			@Nullable final DisplayCurrency displayCurrency) {

		// Same cast rule as openIterator: a non-position key throws ClassCastException.
		final FinancialPosition position = (FinancialPosition) positionKey;
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(position);
		if (index != null) {
			// A null display currency becomes the default ID from currencyIdOrDefault, so it
			// matches values that were stored without a currency.
			return index.getElements(
				valueHolder,
				timeLevel.getByteID(),
				valuationLevel.getByteID(),
				AccountValueUtils.currencyIdOrDefault(displayCurrency));
		} else {
			return IteratorUtil.getEmptyIterator();
		}
	}

	void removePosition(
			final FinancialPosition position) {
		// Drops the whole index, so every value of the position is removed in one step.
		this.saldoSwitchPositionValueMap.remove(position);
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getAllValuesOf(
			final FinancialPosition position) {
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(position);
		// Yields all elements of the position's index without any key filter.
		return index == null ? Collections.emptyIterator() : index.getAllElements();
	}

	@NotNull
	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesByTimeLevel(@NotNull final TimeLevel timeLevel) {
		return AccountValueUtils.iteratorForTimeLevel(timeLevel, this.saldoSwitchPositionValueMap.values());
	}

	/** Clears the values of the valuation level in every position's index, as DefaultValuesDatabase.clearValues does. */
	void clearValues(@NotNull final ValuationLevel valuationLevel) {
		ValueDatabaseFacade.clearAllValues(AccountValueUtils.iteratorForValuationLevel(
				valuationLevel, this.saldoSwitchPositionValueMap.values()));
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForHolder(
			final FinancialPosition owner,
			final FinancialValueHolder valueHolder) {
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(owner);
		// Each of the following getValuesFor methods passes one more key to getElements, in the
		// index's key order, and so narrows the match step by step.
		return index == null ?
				Collections.emptyIterator() : index.getElements(valueHolder);
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForLevel(
			final FinancialPosition owner,
			final FinancialValueHolder valueHolder,
			final TimeLevel timeLevel) {
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(owner);
		return index == null ?
				Collections.emptyIterator() :
					index.getElements(valueHolder, timeLevel.getByteID());
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForValuation(
			final FinancialPosition owner,
			final FinancialValueHolder valueHolder,
			final TimeLevel timeLevel,
			final ValuationLevel valuationLevel) {
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(owner);
		return index == null ?
				Collections.emptyIterator() :
					index.getElements(valueHolder, timeLevel.getByteID(), valuationLevel.getByteID());
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForDisplayCurrency(
			final FinancialPosition owner,
			final FinancialValueHolder valueHolder,
			final TimeLevel timeLevel,
			final ValuationLevel valuationLevel,
			final DisplayCurrency currency) {
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(owner);
		return index == null ?
				Collections.emptyIterator() :
					index.getElements(valueHolder, timeLevel.getByteID(), valuationLevel.getByteID(), currency.getByteID());
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForPartner(
			final FinancialPosition owner,
			final FinancialValueHolder valueHolder,
			final TimeLevel timeLevel,
			final ValuationLevel valuationLevel,
			final DisplayCurrency currency,
			final LegalEntityPartner partner) {
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap
				.get(owner);
		return index == null ?
				Collections.emptyIterator() :
					index.getElements(
							valueHolder, timeLevel.getByteID(), valuationLevel.getByteID(), currency.getByteID(), partner.getShortID());
	}

	void clearValuesForLevel(
			@NotNull final ValuationLevel valuationLevel) {
		ValueDatabaseFacade.clearAllValues(AccountValueUtils.iteratorForValuationLevel(valuationLevel,
				this.saldoSwitchPositionValueMap.values()));
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> applyToIndexes(
			final Function<MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue>, Iterator<PersistentPositionSaldoSwitchTotalValue>> func) {
		// Chains the iterators produced for each position's index into one, in the order the map
		// returns its values.
		final IteratorUtil.MultipleIterator<PersistentPositionSaldoSwitchTotalValue> multipleIterator = new IteratorUtil.MultipleIterator<>();
		for (final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index : this.saldoSwitchPositionValueMap
				.values()) {
			multipleIterator.addIterator(func.apply(index));
		}
		return multipleIterator;
	}

	long countValues() {
		// The sum is kept in a long, so totals across many positions cannot overflow an int.
		long sum = 0;
		for (final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index : this.saldoSwitchPositionValueMap.values()) {
			sum += index.size();
		}
		return sum;
	}

	Iterator<PersistentPositionSaldoSwitchTotalValue> getValuesForTimeLevel(
			@NotNull final TimeLevel timeLevel) {
		return AccountValueUtils.iteratorForTimeLevel(timeLevel, this.saldoSwitchPositionValueMap.values());
	}

	void regroupValues(
			final ValuationLevelGroup valuationLevelGroup,
			final Set<Byte> subtractLevels,
			final Set<Byte> addLevels) {
		// Collects the group values created for one position; it is cleared at the start of each
		// position because each position has its own index.
		final Map<PersistentPositionSaldoSwitchTotalValue, PersistentPositionSaldoSwitchTotalValue> newValues = new UnifiedMap<>();
		for (final Map.Entry<FinancialPosition, MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue>> entry : this.saldoSwitchPositionValueMap.entrySet()) {
			newValues.clear();
			final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = entry.getValue();
			for (final Iterator<PersistentPositionSaldoSwitchTotalValue> iterator = index.getAllElements(); iterator.hasNext();) {
				final PersistentPositionSaldoSwitchTotalValue newValue;
				final PersistentPositionSaldoSwitchTotalValue origValue = iterator.next();
				final byte oldLevel = origValue.getValuationLevelID();
				// Values at other valuation levels are left unchanged; a level found in both sets
				// is treated as added, because addLevels is checked first below.
				if (addLevels.contains(oldLevel) || subtractLevels.contains(oldLevel)) {
					// Searches for a value with the same keys but the group's level, so the
					// original's amounts are merged into an existing group total when one exists.
					final Iterator<PersistentPositionSaldoSwitchTotalValue> existIter = index.getElements(
							origValue.getFinancialValueHolder(),
							origValue.getTimeLevelID(),
							valuationLevelGroup.getByteID(),
							origValue.getDisplayCurrencyID(),
							origValue.getLegalEntityPartnerID(),
							origValue.getTransactionTypeID());
					if (existIter.hasNext()) {
						newValue = existIter.next();
					} else {
						// computeIfAbsent with the identity function stores the newly built value
						// as both key and value, so later originals that build an equal value add
						// into the same instance.
						newValue = newValues.computeIfAbsent(
								new PersistentPositionSaldoSwitchTotalValue(
										origValue, valuationLevelGroup, entry.getKey()), v -> v);
					}
					// Example: with addLevels {1} and subtractLevels {2}, a level 1 value adds its
					// values to the group total and a level 2 value subtracts its values from it.
					if (addLevels.contains(oldLevel)) {
						newValue.addValues(origValue.getValues(), origValue.getOffset());
					} else {
						newValue.subtractValues(origValue.getValues(), origValue.getOffset());
					}
				}
			}
			// New group values are added only after the loop, so the index does not change while
			// its own element iterator is still open.
			for (final PersistentPositionSaldoSwitchTotalValue value : newValues.values()) {
				index.getOrAdd(value);
			}
		}
	}

	@Override
	void prepareQuery(
			final MutableValueKey key) {
		// Only the all-transaction-currencies case is accepted; any specific transaction currency
		// is rejected before the query runs.
		if (!key.getTransactionCurrency().isAllTransactionCurrencies()) {
			throw new IllegalStateException("snh: searching for position saldo switch values for special transaction currency "
					+ key.getTransactionCurrency() + "!");
		}

		// Any value source group other than EMPTY is rejected, so queries here never ask for
		// values split by value source.
		if (key.getValueSourceGroup() != ValueSourceGroup.EMPTY) {
			throw new IllegalStateException(
					"snh: requesting valueSource values inside of position saldo switch total values database!");
		}
	}

	boolean hasValues(
			final ValueHolder owner,
			final FinancialValueHolder item,
			final TimeLevel timeLevel) {
		// The owner may be any ValueHolder; a key that is not in the map gives null and the method
		// returns false.
		final MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap.get(owner);
		return index != null && index.getElements(item, timeLevel.getByteID()).hasNext();
	}

	private PersistentPositionSaldoSwitchTotalValue createValue(
			final FinancialPosition symbol,
			final FinancialValueHolder item,
			final TimeLevel timeLevel,
			final ValuationLevel valuationLevel,
			@Nullable final DisplayCurrency displayCurrency,
			final LegalEntityPartnerItem partnerItem,
			final TransactionType txType) {
		final PersistentPositionSaldoSwitchTotalValue value = new PersistentPositionSaldoSwitchTotalValue(
				symbol, item, timeLevel, valuationLevel, displayCurrency, partnerItem, txType);

		// The index is created on the first value of a position and then reused for every later
		// value of that position.
		MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue> index = this.saldoSwitchPositionValueMap.get(symbol);
		if (index == null) {
			// The field names set the key order that every getElements call in this class follows
			// positionally.
			index = new SummaFieldKeyIndex<PersistentPositionSaldoSwitchTotalValue>(
					PersistentPositionSaldoSwitchTotalValue.class, true,
					"consolidatable", "timeLevelID", "valuationLevelID",
					"displayCurrencyID", "legalEntityPartnerItemID", "transactionTypeID");
			this.saldoSwitchPositionValueMap.put(symbol, index);
		}

		// Returns the result of getOrAdd rather than the new instance, so callers must use the
		// returned value.
		return index.getOrAdd(value);
	}

	public Object _ln_getFieldValue(
			final int fieldIndex) {
		// Field 0 is the position map, the only field, which matches the count of 1 returned by
		// _ln_getFieldCount; any other index throws.
		switch (fieldIndex) {
		case 0:
			return saldoSwitchPositionValueMap;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public void _ln_setFieldValue(
			final int fieldIndex,
			final Object fieldValue) {
		switch (fieldIndex) {
		case 0:
			this.saldoSwitchPositionValueMap = (PersistentMap) fieldValue;
			break;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(
			final int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return "saldoSwitchPositionValueMap";
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public boolean _ln_isSwappedField(
			final int fieldIndex) {
		// The position map is not a swapped field, so it is read through the change manager and
		// not through swap data.
		switch (fieldIndex) {
		case 0:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	private Object readFieldValue(
			final int fieldIndex,
			final Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + zeroIndex, transaction);
	}

	private void writeFieldValue(
			final Object value,
			final int fieldIndex,
			final Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + zeroIndex, value, transaction);
	}

	private Object readSwapField(
			final int fieldIndex,
			final Transaction transaction) {
		// Swap data slots start after the superclass's fields, so the index is offset by the
		// superclass's field count.
		return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapField(
			final Object fieldValue,
			final int fieldIndex,
			final Transaction transaction) {
		transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) fieldValue);
	}

	/**
	 * Both element constructors only pass the element on to the superclass constructor and set no
	 * field here.
	 */
	public PositionSaldoSwitchTotalValuesDatabase(final LogConstructorElement element) {
		super(element);
	}

	public PositionSaldoSwitchTotalValuesDatabase(final InstanceConstructorElement element) {
		super(element);
	}
}
