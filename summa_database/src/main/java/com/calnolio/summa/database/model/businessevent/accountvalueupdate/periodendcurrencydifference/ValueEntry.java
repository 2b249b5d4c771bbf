/*
 * Wraps a LongArray of monthly or indexed long values plus a running minimum index.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;

import ln.imdb.persistent.LongArray;

/**
 * Internally used holder of indexed values that tracks the lowest index added.
 */
class ValueEntry {
	private final LongArray values = new LongArray();

	/**
	 * Stays Integer.MAX_VALUE until addValue runs; addNonZeroValues does not change it.
	 */
	private int firstIndex = Integer.MAX_VALUE;

	@Override
	public String toString() {
		return values.toString();
	}

	int getFirstIndex() {
		return firstIndex;
	}

	long getValue(int index) {
		return values.getValue(index);
	}

	/**
	 * Adds the stored values from the array offset up to and including index, stopping at the
	 * first position past it.
	 */
	long sumUpTo(int index) {
		long result = 0;

		for (int i = values.getOffset(); i < values.getLength(); i++) {
			if (i <= index) {
				result += values.getValue(i);
			} else {
				break;
			}
		}
		return result;
	}

	void addValue(int index, long value) {
		values.addEntry(value, index);
		firstIndex = Math.min(firstIndex, index);
	}

	int size() {
		return values.getLength();
	}

	/**
	 * Copies each non-zero entry of the technical array at its own index, leaving zeros out.
	 */
	void addNonZeroValues(TechnicalValueArray valueArray) {
		int offset = valueArray.getOffset();
		int length = offset + valueArray.getArrayLength();
		for (int i = offset; i < length; i++) {
			long value = valueArray.getValue(i);
			if (value != 0)
				this.values.addEntry(value, i);
		}
	}
}
