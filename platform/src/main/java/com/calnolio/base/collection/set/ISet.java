/*
 * An immutable, insertion-ordered set. Both factories copy their input into a fresh LinkedHashSet,
 * so duplicates collapse and the first occurrence keeps its place; LinkedISet then wraps that copy
 * read-only.
 */
package com.calnolio.base.collection.set;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import com.calnolio.base.collection.RCollection;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable set; iterates in the order the elements were first added.
 *
 * @param <T> type of the elements
 */
public interface ISet<T> extends RCollection<T> {

	boolean contains(Object value);

	@SafeVarargs
	@NotNull
	static <T> ISet<T> of(T... values) {
		// Example: of("a", "b", "a") yields [a, b], with size 2.
		return new LinkedISet<>(new LinkedHashSet<>(Arrays.asList(values)));
	}

	@NotNull
	static <T> ISet<T> ofAll(@NotNull Iterable<? extends T> values) {
		Set<T> set = new LinkedHashSet<>();
		for (T value : values) {
			set.add(value);
		}
		return new LinkedISet<>(set);
	}

	/**
	 * The immutable set implementation backed by a {@link LinkedHashSet}.
	 */
	final class LinkedISet<T> implements ISet<T>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final Set<T> set;

		LinkedISet(Set<T> set) {
			// The wrapper makes the set read-only, so remove on the iterator throws
			// UnsupportedOperationException.
			this.set = Collections.unmodifiableSet(set);
		}

		@Override
		public int size() {
			return set.size();
		}

		@Override
		public boolean contains(Object value) {
			return set.contains(value);
		}

		@Override
		public Iterator<T> iterator() {
			return set.iterator();
		}

		@Override
		public boolean equals(Object o) {
			// Only another LinkedISet can be equal; Set equality ignores order, so [a, b] equals
			// [b, a].
			return o instanceof LinkedISet<?> other && set.equals(other.set);
		}

		@Override
		public int hashCode() {
			return set.hashCode();
		}

		@Override
		public String toString() {
			return set.toString();
		}
	}
}
