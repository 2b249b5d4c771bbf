package com.calnolio.base.collection.set;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collector;

import org.jetbrains.annotations.NotNull;

/**
 * A set that can be changed; it keeps the order in which values entered.
 */
public interface WSet<T> extends RSet<T> {

	/** Adds a new value; throws IllegalStateException if it is there already. */
	void inject(T value);

	/** Adds the value if it isn't there; returns whether it was added. */
	boolean present(T value);

	/** Removes the value if it is there; returns whether it was. */
	boolean absent(Object value);

	default void injectAll(@NotNull Iterable<? extends T> values) {
		for (T value : values) {
			inject(value);
		}
	}

	default void presentAll(@NotNull Iterable<? extends T> values) {
		for (T value : values) {
			present(value);
		}
	}

	@SafeVarargs
	@NotNull
	static <T> WSet<T> of(T... values) {
		WSet<T> set = new LinkedWSet<>();
		for (T value : values) {
			set.present(value);
		}
		return set;
	}

	@NotNull
	static <T> WSet<T> ofAll(@NotNull Iterable<? extends T> values) {
		WSet<T> set = new LinkedWSet<>();
		set.presentAll(values);
		return set;
	}

	/** Collects the stream's values into a new set. */
	@NotNull
	static <T> Collector<T, ?, WSet<T>> collector() {
		return Collector.<T, WSet<T>>of(LinkedWSet::new, WSet::present, (a, b) -> {
			a.presentAll(b);
			return a;
		});
	}

	/** The set kept in a LinkedHashSet. */
	final class LinkedWSet<T> implements WSet<T>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final Set<T> values = new LinkedHashSet<>();

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public boolean contains(Object value) {
			return values.contains(value);
		}

		@Override
		public void inject(T value) {
			if (!values.add(value)) {
				throw new IllegalStateException("value already present: " + value);
			}
		}

		@Override
		public boolean present(T value) {
			return values.add(value);
		}

		@Override
		public boolean absent(Object value) {
			return values.remove(value);
		}

		@Override
		public Iterator<T> iterator() {
			return values.iterator();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LinkedWSet && values.equals(((LinkedWSet<?>) o).values);
		}

		@Override
		public int hashCode() {
			return values.hashCode();
		}

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
