/*
 * Holds a persistent value split by additional value source data map: a persistent map from each
 * data map to its own SimpleEnhancedPersistentValue. The business methods read and write that map
 * through the current Transaction's change manager, field slot 0, not through the field itself.
 * Reads sum or stream the per-map values, optionally limited to a requested map; writes create or
 * update the entry for a map and then drop entries whose simple value reports needsAdditionalData.
 * The _ln_ methods and the constructors taking construction elements expose the single field by
 * index to the persistence layer.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@link EnhancedPersistentValue} that keeps a separate {@link SimpleEnhancedPersistentValue} for each
 * additional value source data map.
 */
public class ComplexEnhancedPersistentValue extends EnhancedPersistentValue implements DefaultObjectGraphMember {

	/**
	 * Slot 0 of this class; the _ln_ accessors touch it directly, everything else goes through
	 * readFieldValue and writeFieldValue within the current transaction.
	 */
	private PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue> additionalDataToValues;
	
	/**
	 * A new instance starts with an empty map written in the current transaction, so a transaction
	 * must be active.
	 */
	public ComplexEnhancedPersistentValue() {
		Transaction txn = Transaction.current();
		writeFieldValue(new PersistentHashMap<>(), additionalDataFieldIndex, txn);
	}

	@Override
	public long getValueFor(@Nullable AdditionalValueSourceDataMap additionalData, int elementLevel) {
		final LongArray accumulated = new LongArray();
		// Every matching simple value is summed into one accumulator before the element level is
		// read, e.g. entries holding 5 and 7 at level 2 give 12; a null data map sums all entries.
		return accumulateValues(additionalData, SimpleEnhancedPersistentValue::sumInto, accumulated).getValue(elementLevel);
	}

	@Override
	public int getMaxLength() {
		Transaction txn = Transaction.current();
		int length = 0;
		// Longest of the per-map values; 0 when the map is empty.
		for(SimpleEnhancedPersistentValue value : ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).values()) {
			length = Math.max(value.getMaxLength(), length);
		}
		return length;
	}

	@Override
	void applyArrayToMap(@Nullable AdditionalValueSourceDataMap additionalData, LongArray array, boolean delta) {
		Transaction txn = Transaction.current();

		// The key is wrapped the same way as stored keys so the lookup can match them.
		final PersistentAdditionalValueSourceDataMap persistentAdditionalValueSourceDataMap = PersistentAdditionalValueSourceDataMap.of(additionalData);
		SimpleEnhancedPersistentValue additionalValue = ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).get(persistentAdditionalValueSourceDataMap);

		if(additionalValue == null) {
			// A missing entry is created from the array and delta flag and stored under the
			// wrapped key.
			additionalValue = new SimpleEnhancedPersistentValue(array, delta);
			((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).put(persistentAdditionalValueSourceDataMap, additionalValue);
		} else {
			additionalValue.applyArray(array, delta);
		}

		// Applies to new and updated entries alike: one that reports needsAdditionalData after the
		// change is removed again.
		if (additionalValue.needsAdditionalData()) {
			((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).remove(persistentAdditionalValueSourceDataMap);
		}
	}

	@Override
	Stream<SimpleEnhancedPersistentValue> streamSimpleValues() {
		Transaction txn = Transaction.current();
		return ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).values().stream();
	}

	@Override
	Stream<SimpleEnhancedPersistentValue> streamSimpleValuesFor(AdditionalValueSourceDataMap requestedAdditionalValueSourceDataMap) {
		Transaction txn = Transaction.current();
		final PersistentAdditionalValueSourceDataMap persistentAdditionalValueSourceDataMap = PersistentAdditionalValueSourceDataMap.of(requestedAdditionalValueSourceDataMap);
		// An exact key match wins and yields that single value.
		if (((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).containsKey(persistentAdditionalValueSourceDataMap)) {
			return Stream.of(((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).get(persistentAdditionalValueSourceDataMap));
		}
		// Otherwise a non-null request yields every entry whose data map the request contains; the
		// assertion accepts a positive oid or -1.
		if (requestedAdditionalValueSourceDataMap != null ) {
			long requestedOid = requestedAdditionalValueSourceDataMap.getOid();
			assert requestedOid > 0 || requestedOid == -1 : "unexpected case: requesting values with requestedAdditionalValueSourceDataMap without oid";
			return ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).entrySet().stream()
					.filter(entry -> requestedAdditionalValueSourceDataMap.contains(entry.getKey().toMap()))
		       	.map(Map.Entry::getValue);
		}

		// A null request with no exact entry falls back to every value.
		return streamSimpleValues();
	}

	@Override
	void applyOperation(AbstractPersistentValue.ValueUpdate updateValue, TransactionType transactionType, DisplayCurrency displayCurrency,
						 LegalEntityPartnerItem partnerItem, ValueSource valueSource, AdditionalValueSourceDataMap requestedAdditionalValueSourceDataMap) {
		Transaction txn = Transaction.current();
		Stream<Map.Entry<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>> stream = ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).entrySet().stream();
		// A null request applies the update to every entry; each entry's own data map is passed to
		// the update.
		if(requestedAdditionalValueSourceDataMap != null) {
			stream = stream.filter(entry ->  requestedAdditionalValueSourceDataMap.contains(entry.getKey().toMap()));
		}

		// The update works in place on each entry's array, starting at that entry's offset.
		stream.forEach(entry ->
			updateValue.execute(entry.getValue().getArray(), entry.getValue().getOffset(), transactionType, displayCurrency, partnerItem, entry.getKey().toMap(), valueSource)
		);

	}

	@Override
	boolean needsAdditionalData() {
		Transaction txn = Transaction.current();
		// The composite counts as needing additional data exactly when it holds no entries.
		return ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).isEmpty();
	}

	@Override
	void setLength(int length) {
		Transaction txn = Transaction.current();
		// Each entry gets the new length, and entries that then report needsAdditionalData are
		// removed through the iterator so the map can change during the loop.
		final Iterator<Map.Entry<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>> iterator = ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).entrySet().iterator();
		while(iterator.hasNext()) {
			final Map.Entry<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue> next = iterator.next();
			next.getValue().setLength(length);
			if(next.getValue().needsAdditionalData()) {
				iterator.remove();
			}
		}
	}

	@NotNull
	private <T> T accumulateValues(@Nullable AdditionalValueSourceDataMap requestedAdditionalValueSourceDataMap, BiConsumer<SimpleEnhancedPersistentValue, T> consumer, @NotNull T accumulateInto) {
		Transaction txn = Transaction.current();
		if(requestedAdditionalValueSourceDataMap == null) {
			for(SimpleEnhancedPersistentValue value : ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).values()) {
				consumer.accept(value, accumulateInto);
			}
		} else {
			long requestedOid = requestedAdditionalValueSourceDataMap.getOid();
			// Unlike streamSimpleValuesFor, matching here is by equal oid, which must be positive,
			// plus transaction group. Group 0 matches any group: a request with oid 42 and group 0
			// takes every entry with oid 42, one with group 3 only those in group 3. Entries whose
			// data map is null are skipped.
			assert requestedOid > 0;
			byte transactionGroupID = requestedAdditionalValueSourceDataMap.getTransactionGroupID();
			for(Map.Entry<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue> entry : ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) readFieldValue(additionalDataFieldIndex, txn)).entrySet()) {
				AdditionalValueSourceDataMap entryDataMap = entry.getKey().toMap();
				if(entryDataMap != null && requestedOid == entryDataMap.getOid()
						&& (transactionGroupID == 0 || transactionGroupID == entryDataMap.getTransactionGroupID())) {
					consumer.accept(entry.getValue(), accumulateInto);
				}
			}
		}
		return accumulateInto;
	}

	/**
	 * Slot index of the map field, and the number of fields this class adds.
	 */
	private static int additionalDataFieldIndex;
	private static int dataFieldCount;

	static {
		additionalDataFieldIndex = 0;
		dataFieldCount = 1;
	}

	/**
	 * Constructors used by the persistence layer to rebuild instances; unlike the no-argument
	 * constructor they write no map.
	 */
	public ComplexEnhancedPersistentValue(LogConstructorElement logconstructorelement) {
		super(logconstructorelement);
	}

	public ComplexEnhancedPersistentValue(InstanceConstructorElement instanceconstructorelement) {
		super(instanceconstructorelement);
	}

	/**
	 * Index 0 is the only valid slot; any other index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(int idx) {
            try {
              switch (idx) {
              case 0: return additionalDataToValues;
              default: throw new IllegalStateException("wrong index: " + idx);
              }
            } catch (IllegalStateException ise) { throw unwrap(ise); }
          }

	public void _ln_setFieldValue(int idx, Object v) {
            try {
              switch (idx) {
              case 0: additionalDataToValues = ((PersistentMap<PersistentAdditionalValueSourceDataMap, SimpleEnhancedPersistentValue>) v); return;
              default: throw new IllegalStateException("wrong index: " + idx);
              }
            } catch (IllegalStateException ise) { throw unwrap(ise); }
          }

	@Override
	public int _ln_getFieldCount() {
            return 1;
          }

	public String _ln_getFieldName(int idx) {
            try {
              switch (idx) {
              case 0: return "additionalDataToValues";
              default: throw new IllegalStateException("wrong index: " + idx);
              }
            } catch (IllegalStateException ise) { throw unwrap(ise); }
          }

	public boolean _ln_isSwappedField(int idx) {
            try {
              switch (idx) {
              case 0: return false;
              default: throw new IllegalStateException("wrong index: " + idx);
              }
            } catch (IllegalStateException ise) { throw unwrap(ise); }
          }

	private Object readFieldValue(int idx, Transaction txn) {
            // Indexes are offset by 0 here, so this class's field maps to change-manager slot 0.
            return _ln_getChangeManager(txn).getFieldValue(this, idx + 0, txn);
          }

	private void writeFieldValue(Object v, int idx, Transaction txn) {
            _ln_getChangeManager(txn).setFieldValue(this, idx + 0, v, txn);
          }

	private Object readSwapField(int idx, Transaction txn) {
            // Swap data is addressed after the superclass fields; _ln_isSwappedField reports the
            // map field as not swapped.
            return txn.readSwapData(this, idx + super._ln_getFieldCount());
          }

	private void writeSwapField(Object v, int idx, Transaction txn) {
            txn.writeSwapData(this, idx + super._ln_getFieldCount(), (Data) v);
          }

	/**
	 * Returns the exception unchanged, so the catch blocks rethrow the same instance.
	 */
	private static IllegalStateException unwrap(IllegalStateException ise) { return ise; }
}
