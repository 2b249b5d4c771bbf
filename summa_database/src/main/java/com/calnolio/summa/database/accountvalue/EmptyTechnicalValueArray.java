/*
 * Shared empty value array whose in-place operations leave it unchanged. convert, enhance and neg
 * return this same instance, and each sum or sub builds a new mutable TechnicalValueArray that
 * holds the result. This keeps the single instance handed out by getEmptyArray empty.
 */
package com.calnolio.summa.database.accountvalue;

import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.collections.ImmutableLongArray;

/**
 * class to represent an empty technical value array
 * 
 * see {@link AccountValueArray}
 *
 */
class EmptyTechnicalValueArray extends TechnicalValueArray {

	EmptyTechnicalValueArray() {
	}

	@Override
	public TechnicalValueArray getMutableTechnicalValueArray() {
		// Callers get a fresh empty mutable array, because this instance is shared.
		return new TechnicalValueArray();
	}

	@Override
	public TechnicalValueArray sum(TechnicalValueArray other) {
		// A fresh mutable array takes the result, so it never aliases other.
		return new TechnicalValueArray().sum(other);
	}

	@Override
	public TechnicalValueArray convert(int fromYears, int toYears) {
		return this;
	}

	@Override
	public TechnicalValueArray enhance(boolean up) {
		return this;
	}

	@Override
	public TechnicalValueArray neg() {
		return this;
	}

	@Override
	public TechnicalValueArray sub(TechnicalValueArray other) {
		return new TechnicalValueArray().sub(other);
	}

	public TechnicalValueArray sum(LongArray other) {
		return new TechnicalValueArray(other.getArrayClone(), other.getOffset());
	}

	public TechnicalValueArray sub(LongArray other) {
		// The result equals other negated, placed at other's offset.
		return new TechnicalValueArray(other.getArrayClone(), other.getOffset()).neg();
	}

	public TechnicalValueArray sub(ImmutableLongArray other, int offset) {
		return new TechnicalValueArray(other.getArrayClone(), offset).neg();
	}

	public TechnicalValueArray sum(ImmutableLongArray other, int offset) {
		return new TechnicalValueArray(other.getArrayClone(), offset);
	}

}
