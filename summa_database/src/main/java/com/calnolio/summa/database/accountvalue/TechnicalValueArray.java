/*
 * Holds a run of long values that starts at a time index offset and reads as 0 outside that run.
 * Values are combined in place. When offset and length match, sum and sub work element by element.
 * Otherwise they allocate a new array covering both ranges and replace values and offset. Most
 * operations change and return this, while the subclasses give a shared empty instance and a
 * read-only variant that throws, so callers take getMutableTechnicalValueArray before changing
 * values.
 */
package com.calnolio.summa.database.accountvalue;

import com.calnolio.lisa.util.MathUtil;

import java.util.function.IntToLongFunction;
import java.util.function.LongUnaryOperator;

import ln.base_util.ArrayUtil;
import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.collections.ImmutableLongArray;

/**
 * class for general Array operations and of adds and subs with AccountValueArray
 * 
 */
public class TechnicalValueArray {
	/**
	 * Shared by every instance built with the no-argument constructor; a zero-length array has no
	 * element that could be changed.
	 */
	private static final long[] emptyValues = new long[] {};
	private long[] values;
	private int offset;

	/**
	 * The single shared empty instance returned by getEmptyArray.
	 */
	private static TechnicalValueArray emptyArray = new EmptyTechnicalValueArray();

	public static TechnicalValueArray getEmptyArray() {
		return emptyArray;
	}

	protected TechnicalValueArray() {
		this.values = emptyValues;
		this.offset = 0;
	}

	/**
	 * The array is stored without copying, so the in-place operations write into the caller's
	 * array.
	 */
	public TechnicalValueArray(long[] values, int offset) {
		this.values = values;
		this.offset = offset;
	}

	/**
	 * Returns true also for a non-empty run that holds only zeros.
	 */
	public boolean isEmpty() {
		for (long l : this.values) {
			if (l != 0) return false;
		}
		return true;
	}

	/**
	 * Returns whether a range of this array contains any value not equal to 0
	 * Note that 0 is implictly returned for every out-of-bound position.
	 * 
	 * @param from
	 *            inclusive first position
	 * @param to
	 *            inclusive last position
	 * @return true if one ore more positive or negative values are not 0
	 */
	public boolean hasValues(int from, int to) {
		// Example: with offset 3 and two values, only times 3 and 4 are stored, so hasValues(0, 2)
		// reads only out-of-range positions and returns false.
		for (int i = from; i <= to; i++) {
			if (getValue(i) != 0) return true;
		}
		return false;
	}

	/**
	 * returns this object if it is already mutable, a mutable copy otherwise
	 */
	public TechnicalValueArray getMutableTechnicalValueArray() {
		return this;
	}

	public TechnicalValueArray getImmutableTechnicalValueArray() {
		return new ImmutableTechnicalValueArray(this);
	}

	/**
	 * creates difference pairwise for each value
	 */
	public TechnicalValueArray sub(final TechnicalValueArray other) {
		if (other.getArrayLength() == 0) return this;
		// Same range: subtracts in place with no allocation.
		if (other.offset == this.offset && other.values.length == this.values.length) {
			for (int i = 0; i < this.values.length; i++) {
				this.values[i] -= other.values[i];
			}
		} else {
			// Example: this has offset 2 and values [5,6], and other has offset 3 and values
			// [1,1,1]. The merged offset is 2 and the length is max(4,6)-2=4, so the result is
			// [5,5,-1,-1] at offset 2.
			final int offset = mergedOffset(other.getOffset(), other.getArrayLength());
			final long[] values = allocateValues(other.getArrayLength(), other.getOffset(), offset);
			for (int i = 0; i < values.length; i++) {
				final int current = i + offset;
				values[i] = this.getValue(current) - other.getValue(current);
			}

			this.offset = offset;
			this.values = values;
		}
		return this;
	}

	public TechnicalValueArray sum(final LongArray other) {
		int offset = other.getOffset();
		// The run length passed on is getLength() minus getOffset(), and values are read by
		// absolute time index through other.getValue.
		return accumulate(other.getLength() - offset, offset, l -> l, other::getValue);
	}

	public TechnicalValueArray sub(final LongArray other) {
		int offset = other.getOffset();
		return accumulate(other.getLength() - offset, offset, l -> -l, other::getValue);
	}

	public TechnicalValueArray sub(final ImmutableLongArray other, int offset) {
		// The offset comes from the caller, and each value is read with getValue(i, offset).
		return accumulate(other.getLength(), offset, l -> -l, i -> other.getValue(i, offset));
	}

	public TechnicalValueArray sum(final ImmutableLongArray other, int offset) {
		return accumulate(other.getLength(), offset, l -> l, i -> other.getValue(i, offset));
	}

	/**
	 * adds values positionwise
	 */
	public TechnicalValueArray sum(final TechnicalValueArray other) {
		if (other.getArrayLength() == 0) return this;
		if (getArrayLength() == 0) {
			// Takes a copy so that later in-place sums on this never write into other's array.
			this.values = other.getArrayCopy();
			this.offset = other.offset;
			return this;
		}

		if (other.offset == this.offset && other.values.length == this.values.length) {
			for (int i = 0; i < this.values.length; i++) {
				this.values[i] += other.values[i];
			}
		} else {
			final int offset = mergedOffset(other.offset, other.getArrayLength());
			final long[] values = allocateValues(other.getArrayLength(), other.getOffset(), offset);
			for (int i = 0; i < values.length; i++) {
				final int current = i + offset;
				values[i] = this.getValue(current) + other.getValue(current);
			}

			this.offset = offset;
			this.values = values;
		}
		return this;
	}

	/**
	 * negate all values within this object
	 */
	public TechnicalValueArray neg() {
		if (getArrayLength() == 0) return this;
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = -this.values[i];
		}
		return this;
	}

	public TechnicalValueArray convert(final int fromYears, final int toYears) {
		if (getArrayLength() == 0) return this;
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = MathUtil.convertLegacy(this.values[i], fromYears, toYears);
		}
		return this;
	}

	public TechnicalValueArray enhance(final boolean up) {
		if (up) {
			// add more by cumulating
			for (int i = 0; i < this.values.length; i++) {
				if (i > 0) {
					this.values[i] += this.values[i - 1];
				}
			}
		} else
		// extend range by 1
		{
			this.values = ArrayUtil.addToArray(this.values, 0L);
		}
		return this;
	}

	public long getValue(int timeIndex) {
		// Example: offset 5 with three values covers times 5 to 7, so getValue(4) and getValue(8)
		// both return 0.
		final int adaptecPeriod = timeIndex - this.offset;
		if (adaptecPeriod < 0 || adaptecPeriod >= this.values.length) return 0;
		return this.values[adaptecPeriod];
	}

	/**
	 * Sums every value up to and including timeIndex. For offset 2 and values [1,2,3], time 3
	 * gives 3, time 10 gives 6 and time 1 gives 0.
	 */
	public long getCumulatedValue(int timeIndex) {
		final int adaptecPeriod = timeIndex - this.offset;
		if (adaptecPeriod < 0) return 0;

		long res = 0;
		for (int i = 0, len = Math.min(this.values.length, adaptecPeriod + 1); i < len; ++i) {
			res += this.values[i];
		}
		return res;
	}

	public int getArrayLength() {
		return this.values.length;
	}

	public int getOffset() {
		return this.offset;
	}

	public long[] getArrayCopy() {
		final long[] res = new long[this.values.length];
		System.arraycopy(this.values, 0, res, 0, this.values.length);
		return res;
	}

	/**
	 * If one side is empty the other side's offset is used; otherwise the smaller of the two
	 * offsets is used.
	 */
	private int mergedOffset(final int otherOffset, final int otherLength) {
		if (getArrayLength() == 0) return otherOffset;
		if (otherLength == 0) return this.offset;
		return Math.min(this.offset, otherOffset);
	}

	/**
	 * The length runs from the merged offset to the later end of the two runs.
	 */
	private long[] allocateValues(int otherLength, int otherOffset, int mergedOffset) {
		if (this.values.length == 0) return new long[otherLength];
		if (otherLength == 0) return new long[this.values.length];
		return new long[Math.max(this.offset + this.values.length, otherOffset + otherLength) - mergedOffset];
	}

	/**
	 * sign is applied to each value of the other run. In the merged branch valueByOffset is called
	 * for every position of the merged range, including positions outside the other run, so it
	 * must answer those as well.
	 */
	private TechnicalValueArray accumulate(final int otherLength, int otherOffset, final LongUnaryOperator sign, final IntToLongFunction valueByOffset) {

		if (otherLength == 0) return this;

		if (otherOffset == this.offset && otherLength == this.values.length) {
			for (int i = 0; i < this.values.length; i++) {
				final long other = valueByOffset.applyAsLong(i + otherOffset);
				this.values[i] += sign.applyAsLong(other);
			}
		} else {
			final int offset = mergedOffset(otherOffset, otherLength);
			final long[] values = allocateValues(otherLength, otherOffset, offset);
			for (int i = 0; i < values.length; i++) {
				final int current = i + offset;
				final long other = valueByOffset.applyAsLong(current);
				values[i] = this.getValue(current) + sign.applyAsLong(other);
			}

			this.offset = offset;
			this.values = values;
		}
		return this;
	}

}
