package ln.imdb.persistent.collections;

import java.util.Arrays;

import ln.imdb.persistent.LongArray;

/**
 * An unchangeable array of long values. Its offset (the absolute index of the first entry) is kept
 * by the owner and passed to the methods that need it; indexes outside the array hold 0.
 */
public final class ImmutableLongArray {

	private static final long[] EMPTY = new long[0];

	private final long[] values;

	public ImmutableLongArray() {
		this.values = EMPTY;
	}

	public ImmutableLongArray(long[] values) {
		this.values = values.clone();
	}

	/** A copy of the values, negated if asked. */
	public ImmutableLongArray(long[] values, boolean negate) {
		this.values = values.clone();
		if (negate) {
			for (int i = 0; i < this.values.length; i++) {
				this.values[i] = -this.values[i];
			}
		}
	}

	public int getLength() {
		return values.length;
	}

	public long[] getArrayClone() {
		return values.clone();
	}

	/** The value at the absolute index when this array starts at the offset. */
	public long getValue(int index, int offset) {
		int i = index - offset;
		return i < 0 || i >= values.length ? 0 : values[i];
	}

	/** Whether an entry isn't 0. */
	public boolean containsValues() {
		for (long value : values) {
			if (value != 0) {
				return true;
			}
		}
		return false;
	}

	public ImmutableLongArray neg() {
		return new ImmutableLongArray(values, true);
	}

	/** This array without its first count entries. */
	public ImmutableLongArray createShorterArray(int count) {
		return new ImmutableLongArray(Arrays.copyOfRange(values, Math.min(count, values.length), values.length));
	}

	/** This array (at the offset) plus the other; the result starts at the lower offset. */
	public ImmutableLongArray sum(LongArray other, int offset) {
		return combine(offset, other.getOffset(), other.getLength(), other::getValue, 1);
	}

	/** This array (at the offset) minus the other; the result starts at the lower offset. */
	public ImmutableLongArray diff(LongArray other, int offset) {
		return combine(offset, other.getOffset(), other.getLength(), other::getValue, -1);
	}

	/** This array (at offset) plus the other (at otherOffset). */
	public ImmutableLongArray sum(ImmutableLongArray other, int otherOffset, int offset) {
		return combine(offset, otherOffset, otherOffset + other.values.length, i -> other.getValue(i, otherOffset), 1);
	}

	/** This array (at offset) minus the other (at otherOffset). */
	public ImmutableLongArray diff(ImmutableLongArray other, int otherOffset, int offset) {
		return combine(offset, otherOffset, otherOffset + other.values.length, i -> other.getValue(i, otherOffset), -1);
	}

	private ImmutableLongArray combine(int offset, int otherStart, int otherEnd,
			java.util.function.IntToLongFunction other, int sign) {
		int start = otherEnd > otherStart ? Math.min(offset, otherStart) : offset;
		int end = otherEnd > otherStart ? Math.max(offset + values.length, otherEnd) : offset + values.length;
		long[] result = new long[Math.max(0, end - start)];
		for (int i = start; i < end; i++) {
			long otherValue = i >= otherStart && i < otherEnd ? other.applyAsLong(i) : 0;
			result[i - start] = getValue(i, offset) + sign * otherValue;
		}
		return new ImmutableLongArray(result);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ImmutableLongArray && Arrays.equals(values, ((ImmutableLongArray) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
