/*
 * Holds a running total per value date in a long array whose slot i stands for date offset + i, so
 * only dates from the earliest to the latest booked take space. addEntry widens that span in
 * either direction through ensureCapacity, or else lets copyOnWrite replace the array, and then
 * adds in place. Apart from the _ln_ methods, both fields are reached through readField and
 * writeField with Transaction.current(). replaceArray marks this object in the transaction context
 * so that later copies in the same transaction are skipped.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data;

import java.util.Arrays;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentLongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentOffsetLongArray extends DefaultPersistentObject implements DefaultObjectGraphMember {
	/**
	 * The array field must be written first because replaceArray fills that field's
	 * PersistentLongArray.
	 */
	public PersistentOffsetLongArray() {
		Transaction txn = Transaction.current();
		writeField(new PersistentLongArray(), arrayFieldIndex, txn);
		replaceArray(new long[0]);
	}

	public PersistentOffsetLongArray(LogConstructorElement element) {
		super(element);
	}

	public PersistentOffsetLongArray(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	public ImmutableOffsetLongArray createImmutableArray() {
		Transaction txn = Transaction.current();
		return new ImmutableOffsetLongArray(((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray(),
				((Integer) readField(offsetFieldIndex, txn)).intValue());
	}

	/**
	 * Takes an absolute date: with offset 98 and array [3, 0, 5], getValue(100) returns 5 from
	 * slot 2, and dates before 98 or after 100 return 0.
	 */
	public long getValue(int index) {
		Transaction txn = Transaction.current();
		int relativeIndex = index - ((Integer) readField(offsetFieldIndex, txn)).intValue();
		if (relativeIndex < 0 || relativeIndex >= ((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray().length) return 0;
		return ((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray()[relativeIndex];
	}

	@Override
	public String toString() {
		Transaction txn = Transaction.current();
		return "Offset: " + ((Integer) readField(offsetFieldIndex, txn)).intValue() + ", "
				+ Arrays.toString(((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray());
	}

	private boolean isOutOfRange(int valueDate) {
		Transaction txn = Transaction.current();
		// The span runs from offset to offset + length - 1; with offset 98 and length 3, date 101
		// is out because 102 > 101.
		return valueDate < ((Integer) readField(offsetFieldIndex, txn)).intValue()
				|| valueDate + 1 > ((Integer) readField(offsetFieldIndex, txn)).intValue()
						+ ((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray().length;
	}

	private void ensureCapacity(int valueDate) {
		Transaction txn = Transaction.current();
		// An empty array has no span to keep, so one slot is made and offset becomes valueDate
		// itself.
		if (((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray().length == 0) {
			replaceArray(new long[1]);
			writeField(Integer.valueOf(valueDate), offsetFieldIndex, txn);
		} else {
			// newLength holds the exclusive end date: with offset 100, length 1 and date 98, the
			// end is max(101, 99) = 101, the new offset is 98, the array has 3 slots, and the old
			// slot is copied to index 100 - 98 = 2.
			int newLength = Math.max(((Integer) readField(offsetFieldIndex, txn)).intValue()
					+ ((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray().length, valueDate + 1);
			int newOffset = Math.min(((Integer) readField(offsetFieldIndex, txn)).intValue(), valueDate);
			long[] newArray = new long[newLength - newOffset];
			System.arraycopy(((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray(), 0, newArray,
					((Integer) readField(offsetFieldIndex, txn)).intValue() - newOffset,
					((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray().length);
			replaceArray(newArray);
			writeField(Integer.valueOf(newOffset), offsetFieldIndex, txn);
		}
	}

	/**
	 * The relative index is taken only after ensureCapacity, because that may lower offset; for
	 * example, 5 at date 100 and then 3 at date 98 gives [3, 0, 5] with offset 98.
	 */
	public void addEntry(long value, int valueDate) {
		Transaction txn = Transaction.current();
		if (isOutOfRange(valueDate)) {
			ensureCapacity(valueDate);
		} else {
			copyOnWrite();
		}
		int relativeIndex = valueDate - ((Integer) readField(offsetFieldIndex, txn)).intValue();
		((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray()[relativeIndex] += value;
	}

	// copies the array once per transaction before it is modified in place
	private void copyOnWrite() {
		Transaction txn = Transaction.current();
		// The flag is read for this object under arrayModifiedKey with false as the third
		// argument. The constructor, ensureCapacity and an earlier copy all set it through
		// replaceArray, so after any of them the add writes in place.
		Boolean isCopied = (Boolean) Transaction.current().getContext(this, arrayModifiedKey, false);
		if (!isCopied) {
			long[] oldArray = ((PersistentLongArray) readField(arrayFieldIndex, txn)).getArray();
			long[] newArray = Arrays.copyOf(oldArray, oldArray.length);
			replaceArray(newArray);
		}
	}

	/**
	 * Each long[] this class creates is installed here, inside the existing PersistentLongArray
	 * rather than as a new array field, and the replacement is recorded for this object in the
	 * transaction context.
	 */
	private void replaceArray(long[] newArray) {
		Transaction txn = Transaction.current();
		((PersistentLongArray) readField(arrayFieldIndex, txn)).setArray(newArray);
		Transaction.current().setContext(this, arrayModifiedKey, true);
	}

	/**
	 * Index 0 is array and index 1 is offset in every _ln_ method and in arrayFieldIndex and
	 * offsetFieldIndex; neither field is swapped, and any other index throws
	 * IllegalStateException.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return array;
			case 1:
				return offset;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				array = (PersistentLongArray) value;
				return;
			case 1:
				offset = (Integer) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "array";
			case 1:
				return "offset";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// field access through the transaction's change manager
	private Object readField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}

	private void writeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	private static String arrayModifiedKey = "arrayModified";

	private PersistentLongArray array;
	private int offset;

	private static int arrayFieldIndex = 0;
	private static int offsetFieldIndex = 1;
	private static int fieldCount = 2;

}
