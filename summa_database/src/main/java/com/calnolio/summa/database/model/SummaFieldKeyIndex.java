/*
 * Orders persistent objects by some of their stored fields, named as text, on top of
 * TreeChangeListBasedMultiKeyIndex. FieldComparator maps each name to a field position through
 * _ln_getFieldName, caches that map per class, and reads values with _ln_getFieldValue. Keys
 * compare field by field with compareKeys; when all are equal, a unique index counts the elements
 * as the same, while a non-unique one orders them by LNID so both stay.
 */
package com.calnolio.summa.database.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.indices.AbstractMultiKeyIndex;
import ln.imdb.persistent.indices.TreeChangeListBasedMultiKeyIndex;

import org.jetbrains.annotations.Nullable;

/**
 * An index of persistent objects sorted by some of their stored fields, named as in
 * {@link PersistentObject#_ln_getFieldName(int)}. A unique index holds one element per key (getOrAdd
 * returns the one present); otherwise elements with equal keys are kept apart by their identity.
 */
public class SummaFieldKeyIndex<T> extends TreeChangeListBasedMultiKeyIndex<T> {

	public SummaFieldKeyIndex(Class<T> type, boolean unique, String... fieldNames) {
		// The superclass gets no field positions; the comparator made in doCreateComparator reads
		// fields by name instead.
		super(type, new int[0], fieldNames);
		this.names = fieldNames.clone();
		this.unique = unique;
	}

	/** The first element with the given keys, or null. */
	@Nullable
	public T getElement(Object... keys) {
		// With fewer keys than names the keys match as a prefix, so this gives the first of
		// possibly many matches in index order.
		Iterator<T> elements = getElements(keys);
		return elements.hasNext() ? elements.next() : null;
	}

	public boolean isPresent(T element) {
		// Looks up by the element's current key values, then checks identity, so another element
		// with equal keys does not count.
		Object[] keys = new FieldComparator<T>(names, unique).keysOf(element);
		for (Iterator<T> elements = getElements(keys); elements.hasNext(); ) {
			if (elements.next() == element) {
				return true;
			}
		}
		return false;
	}

	private final String[] names;
	private final boolean unique;

	@Override
	protected AbstractMultiKeyIndex.MultiFieldComparator<T> doCreateComparator(String[] fieldNames) {
		return new FieldComparator<>(names, unique);
	}

	/**
	 * Compares elements key by key: persistent objects by their id, numbers by value, other
	 * comparable values by their order.
	 */
	static final class FieldComparator<T> extends AbstractMultiKeyIndex.MultiFieldComparator<T> {

		/**
		 * Shared by all comparators and filled once per class on first use.
		 */
		private static final Map<Class<?>, Map<String, Integer>> FIELD_POSITIONS = new ConcurrentHashMap<>();

		private final String[] keyNames;
		private final boolean unique;

		FieldComparator(String[] keyNames, boolean unique) {
			super(keyNames);
			this.keyNames = keyNames.clone();
			this.unique = unique;
		}

		Object[] keysOf(T element) {
			Object[] keys = new Object[keyNames.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = fieldValue(element, keyNames[i]);
			}
			return keys;
		}

		/**
		 * Example on a non-unique index: two elements with equal keys and LNIDs 5 and 9 give a
		 * negative result, so both are kept; on a unique index they give 0.
		 */
		@Override
		public int compare(T element, T other) {
			for (String name : keyNames) {
				int comparison = compareKeys(fieldValue(element, name), fieldValue(other, name));
				if (comparison != 0) {
					return comparison;
				}
			}
			if (unique || element == other) {
				return 0;
			}
			// Unsigned, so an LNID that is negative as an int sorts after every non-negative one.
			return Integer.compareUnsigned(((PersistentObject) element)._ln_getLNID(), ((PersistentObject) other)._ln_getLNID());
		}

		/** Compares with a prefix of the keys; an empty list matches every element. */
		@Override
		public int compare(T element, List<Object> keys) {
			// Keys beyond the number of names are ignored.
			for (int i = 0; i < keys.size() && i < keyNames.length; i++) {
				int comparison = compareKeys(fieldValue(element, keyNames[i]), keys.get(i));
				if (comparison != 0) {
					return comparison;
				}
			}
			return 0;
		}

		private static Object fieldValue(Object element, String name) {
			PersistentObject object = (PersistentObject) element;
			Map<String, Integer> positions = FIELD_POSITIONS.computeIfAbsent(object.getClass(), c -> {
				Map<String, Integer> map = new ConcurrentHashMap<>();
				// Counting down makes the lowest index win if two fields share a name.
				for (int i = object._ln_getFieldCount() - 1; i >= 0; i--) {
					map.put(object._ln_getFieldName(i), i);
				}
				return map;
			});
			Integer position = positions.get(name);
			if (position == null) {
				throw new IllegalArgumentException("no field '" + name + "' in " + object.getClass().getName());
			}
			return object._ln_getFieldValue(position);
		}

		/**
		 * Nulls sort first and persistent objects go by LNID. Numbers compare by long value, then
		 * by double: 1.2 and 1.7 both give 1 as long, so the double decides and 1.2 comes first,
		 * while Integer 3 and Long 3 compare equal.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		static int compareKeys(Object key, Object other) {
			if (key == other) {
				return 0;
			}
			if (key == null) {
				return -1;
			}
			if (other == null) {
				return 1;
			}
			if (key instanceof PersistentObject && other instanceof PersistentObject) {
				return Integer.compareUnsigned(((PersistentObject) key)._ln_getLNID(), ((PersistentObject) other)._ln_getLNID());
			}
			if (key instanceof Number && other instanceof Number) {
				int comparison = Long.compare(((Number) key).longValue(), ((Number) other).longValue());
				return comparison != 0 ? comparison
						: Double.compare(((Number) key).doubleValue(), ((Number) other).doubleValue());
			}
			// Natural order is used only for two values of exactly the same class; other pairs
			// fall to equals, then class name, then hash code, then identity hash.
			if (key instanceof Comparable && key.getClass() == other.getClass()) {
				return ((Comparable) key).compareTo(other);
			}
			if (key.equals(other)) {
				return 0;
			}
			int comparison = key.getClass().getName().compareTo(other.getClass().getName());
			if (comparison != 0) {
				return comparison;
			}
			comparison = Integer.compare(key.hashCode(), other.hashCode());
			return comparison != 0 ? comparison
					: Integer.compare(System.identityHashCode(key), System.identityHashCode(other));
		}
	}
}
