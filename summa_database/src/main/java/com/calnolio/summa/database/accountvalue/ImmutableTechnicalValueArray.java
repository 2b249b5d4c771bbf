/*
 * Read-only TechnicalValueArray: every method that would change values throws
 * UnsupportedOperationException, and getMutableTechnicalValueArray returns a mutable copy to work
 * on instead.
 */
package com.calnolio.summa.database.accountvalue;

import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.collections.ImmutableLongArray;

/**
 * class for immutable TechnicalValueArray
 * 
 * see {@link AccountValueArray}
 */
class ImmutableTechnicalValueArray extends TechnicalValueArray {

	/**
	 * Keeps the given array as it is, without copying it.
	 */
	ImmutableTechnicalValueArray(long[] values, int offset) {
		super(values, offset);
	}

	/**
	 * Takes a copy of other's values, so later in-place changes to other do not show here.
	 */
	ImmutableTechnicalValueArray(TechnicalValueArray other) {
		super(other.getArrayCopy(), other.getOffset());
	}

	public TechnicalValueArray getMutableTechnicalValueArray() {
		// Returns a copy, so changes to the result never reach this instance.
		return new TechnicalValueArray(getArrayCopy(), getOffset());
	}

	@Override
	public TechnicalValueArray convert(int fromYears, int toYears) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TechnicalValueArray neg() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TechnicalValueArray sub(TechnicalValueArray other) {
		throw new UnsupportedOperationException();
	}

	public TechnicalValueArray sum(LongArray other) {
		throw new UnsupportedOperationException();
	}

	public TechnicalValueArray sub(LongArray other) {
		throw new UnsupportedOperationException();
	}

	public TechnicalValueArray sub(ImmutableLongArray other, int offset) {
		throw new UnsupportedOperationException();
	}

	public TechnicalValueArray sum(ImmutableLongArray other, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TechnicalValueArray sum(TechnicalValueArray other) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TechnicalValueArray enhance(boolean up) {
		throw new UnsupportedOperationException();
	}
}
