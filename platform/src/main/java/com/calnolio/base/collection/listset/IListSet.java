package com.calnolio.base.collection.listset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable list without duplicates: keeps the order of first insertion, each element once.
 *
 * @param <T> type of the elements
 */
public interface IListSet<T> extends IList<T>, RCollection<T> {

	/** The first value in the list's order; both parents define it alike. */
	@Override
	@org.jetbrains.annotations.NotNull
	default T first() {
		return IList.super.first();
	}

	@Override
	default boolean isEmpty() {
		return size() == 0;
	}

	default boolean contains(Object value) {
		return indexOf(value) >= 0;
	}

	@SafeVarargs
	@NotNull
	static <T> IListSet<T> of(T... values) {
		LinkedHashSet<T> set = new LinkedHashSet<>();
		Collections.addAll(set, values);
		return new ArrayIListSet<>(new ArrayList<>(set));
	}

	@NotNull
	static <T> IListSet<T> ofAll(@NotNull Iterable<? extends T> values) {
		LinkedHashSet<T> set = new LinkedHashSet<>();
		for (T value : values) {
			set.add(value);
		}
		return new ArrayIListSet<>(new ArrayList<>(set));
	}

	/**
	 * Collects a stream into an IListSet; later duplicates are dropped.
	 */
	@NotNull
	static <T> Collector<T, ?, IListSet<T>> collector() {
		return Collectors.collectingAndThen(Collectors.<T>toList(), IListSet::ofAll);
	}

	/**
	 * The array based implementation.
	 */
	final class ArrayIListSet<T> implements IListSet<T>, Serializable {

		private static final long serialVersionUID = 1L;

		private final List<T> values;

		ArrayIListSet(List<T> values) {
			this.values = Collections.unmodifiableList(values);
		}

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public T get(int index) {
			return values.get(index);
		}

		@Override
		public int indexOf(Object value) {
			return values.indexOf(value);
		}

		@Override
		public Iterator<T> iterator() {
			return values.iterator();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ArrayIListSet<?> other && values.equals(other.values);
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
