/*
 * Keeps its elements in a persistent list sorted by a comparator that the subclass builds on first
 * use. getOrAdd and remove find an element by binary search, and getElements finds the run of
 * elements that match a key prefix. Because the list logs its changes, an insert or removal is
 * undone with the transaction.
 */
package ln.imdb.persistent.indices;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * A multi key index that keeps its elements sorted by the comparator its subclass creates.
 */
public abstract class AbstractMultiKeyIndex<T> extends DefaultPersistentObject implements MultiKeyIndex<T> {

	/**
	 * Orders the elements of the index by their keys, and compares an element with a prefix of
	 * the keys (0 if the element's first keys equal them).
	 */
	public abstract static class MultiFieldComparator<T> extends DefaultPersistentObject implements Comparator<T> {

		/**
		 * Names of the key fields, in the order the comparator compares them.
		 */
		private final String[] fieldNames;

		protected MultiFieldComparator(String[] fieldNames) {
			this.fieldNames = fieldNames.clone();
		}

		protected MultiFieldComparator(InstanceConstructorElement element) {
			super(element);
			this.fieldNames = new String[0];
		}

		public String[] getFieldNames() {
			return fieldNames.clone();
		}

		@Override
		public abstract int compare(T element, T other);

		public abstract int compare(T element, List<Object> keys);
	}

	private final String[] fieldNames;
	private final PersistentArrayList<T> elements = new PersistentArrayList<>();
	/**
	 * Built lazily by comparator(), so the subclass method does not run while the constructors are
	 * still executing.
	 */
	private MultiFieldComparator<T> comparator;

	protected AbstractMultiKeyIndex(String[] fieldNames) {
		this.fieldNames = fieldNames.clone();
	}

	protected AbstractMultiKeyIndex(LogConstructorElement element) {
		super(element);
		// A rebuilt index has no field names, so its comparator is created from an empty array.
		this.fieldNames = new String[0];
	}

	protected AbstractMultiKeyIndex(InstanceConstructorElement element) {
		super(element);
		this.fieldNames = new String[0];
	}

	protected abstract MultiFieldComparator<T> doCreateComparator(String[] fieldNames);

	private MultiFieldComparator<T> comparator() {
		if (comparator == null) {
			comparator = doCreateComparator(fieldNames);
		}
		return comparator;
	}

	/** Position of the element, or -(insertion point) - 1. */
	private int find(T element) {
		// Plain binary search over the sorted list, using the full element comparison.
		int low = 0;
		int high = elements.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int c = comparator().compare(elements.get(mid), element);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// Example: in an empty list low stays 0 and the result is -1, which getOrAdd turns back
		// into insertion point 0.
		return -(low + 1);
	}

	@Override
	public T getOrAdd(T element) {
		int position = find(element);
		if (position >= 0) {
			return elements.get(position);
		}
		// Inserting at the insertion point keeps the list sorted.
		elements.add(-position - 1, element);
		return element;
	}

	@Override
	public void remove(T element) {
		int position = find(element);
		if (position >= 0) {
			elements.remove(position);
		}
	}

	@Override
	public Iterator<T> getAllElements() {
		// Iterates a copy, so later changes to the index do not disturb the caller.
		return List.copyOf(elements).iterator();
	}

	@Override
	public Iterator<T> getElements(Object... keys) {
		List<Object> keyList = Arrays.asList(keys);
		// the first element not below the keys
		int low = 0;
		int high = elements.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (comparator().compare(elements.get(mid), keyList) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		// Example: with elements keyed 1,2,2,3 and prefix 2, low is 1 and this scan stops at end
		// 3.
		int end = low;
		while (end < elements.size() && comparator().compare(elements.get(end), keyList) == 0) {
			end++;
		}
		// Copies the matching run, so the iterator stays valid after later changes.
		return List.copyOf(elements.subList(low, end)).iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
