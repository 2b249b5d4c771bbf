package ln.imdb.persistent;

import java.util.Arrays;

import ln.imdb.persistent.collections.ImmutableLongArray;

/**
 * A growable array of long values over a range of absolute indexes, from the offset up to (not
 * including) the length. Indexes outside the range hold 0.
 */
public class LongArray {

	private long[] values;
	private int offset;
	private int size;

	public LongArray() {
		this.values = new long[0];
	}

	public LongArray(long[] values, int offset) {
		this.values = values.clone();
		this.offset = offset;
		this.size = values.length;
	}

	/** Adds the value to the entry at the absolute index, widening the range as needed. */
	public void addEntry(long value, int index) {
		if (size == 0) {
			offset = index;
			ensureCapacity(1);
			size = 1;
			values[0] = value;
			return;
		}
		if (index < offset) {
			int shift = offset - index;
			long[] grown = new long[Math.max(size + shift, values.length)];
			System.arraycopy(values, 0, grown, shift, size);
			values = grown;
			size += shift;
			offset = index;
		} else if (index >= offset + size) {
			int newSize = index - offset + 1;
			ensureCapacity(newSize);
			size = newSize;
		}
		values[index - offset] += value;
	}

	/** Adds the entries of the other array to the entries at the same indexes. */
	public void sum(LongArray other) {
		for (int i = 0; i < other.size; i++) {
			if (other.values[i] != 0) {
				addEntry(other.values[i], other.offset + i);
			}
		}
	}

	/** Adds the entries of the array, whose first entry is at the absolute index offset. */
	public void sum(ImmutableLongArray other, int offset) {
		for (int i = 0; i < other.getLength(); i++) {
			long value = other.getValue(offset + i, offset);
			if (value != 0) {
				addEntry(value, offset + i);
			}
		}
	}

	/** The absolute index of the first entry that isn't 0; -1 if there is none. */
	public int getValueStartIndex() {
		for (int i = 0; i < size; i++) {
			if (values[i] != 0) {
				return offset + i;
			}
		}
		return -1;
	}

	private void ensureCapacity(int capacity) {
		if (values.length < capacity) {
			values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
		}
	}

	/** The value at the absolute index; 0 outside the range. */
	public long getValue(int index) {
		int i = index - offset;
		return i < 0 || i >= size ? 0 : values[i];
	}

	public int getOffset() {
		return offset;
	}

	/** The absolute index after the last entry. */
	public int getLength() {
		return offset + size;
	}

	public int getArrayLength() {
		return size;
	}

	/** The entries from the offset on. */
	public long[] getArray() {
		if (values.length != size) {
			values = Arrays.copyOf(values, size);
		}
		return values;
	}

	public long[] getArrayCopy() {
		return Arrays.copyOf(values, size);
	}

	/** The same as {@link #getArrayCopy()}. */
	public long[] getArrayClone() {
		return getArrayCopy();
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** Whether an entry isn't 0. */
	public boolean containsValues() {
		for (int i = 0; i < size; i++) {
			if (values[i] != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LongArray)) {
			return false;
		}
		LongArray other = (LongArray) o;
		return offset == other.offset && Arrays.equals(getArrayCopy(), other.getArrayCopy());
	}

	@Override
	public int hashCode() {
		return offset * 31 + Arrays.hashCode(getArrayCopy());
	}

	@Override
	public String toString() {
		return "LongArray[offset=" + offset + ", " + Arrays.toString(getArrayCopy()) + "]";
	}
}
