/*
 * Read-only view over a LongArray: length, value by index and offset each delegate to the wrapped
 * array, and no method changes it.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data;

import ln.imdb.persistent.LongArray;

public class ImmutableOffsetLongArray {
	private LongArray array;

	/**
	 * Keeps the passed LongArray object itself, not a copy.
	 */
	public ImmutableOffsetLongArray(LongArray array) {
		this.array = array;
	}

	public ImmutableOffsetLongArray(long[] rates, int offset) {
		this.array = new LongArray(rates, offset);
	}

	public int getLength() {
		return array.getLength();
	}

	public long getValue(int index) {
		return array.getValue(index);
	}

	public int getOffset() {
		return array.getOffset();
	}
}
