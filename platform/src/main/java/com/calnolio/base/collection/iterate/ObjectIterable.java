package com.calnolio.base.collection.iterate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Something that can be iterated, with the usual ways to derive other iterables from it. The
 * derived iterables are computed when they are iterated.
 */
@FunctionalInterface
public interface ObjectIterable<T> extends Iterable<T> {

	/** The values, iterated in the given order. */
	@SafeVarargs
	static <T> ObjectIterable<T> of(T... values) {
		List<T> list = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
		return list::iterator;
	}

	@NotNull
	default Stream<T> stream() {
		return StreamSupport.stream(spliterator(), false);
	}

	@NotNull
	default ObjectIterable<T> filter(@NotNull Predicate<? super T> predicate) {
		return () -> stream().filter(predicate).iterator();
	}

	@NotNull
	default <R> ObjectIterable<R> map(@NotNull Function<? super T, ? extends R> mapper) {
		return () -> stream().<R>map(mapper).iterator();
	}

	@NotNull
	default <R> ObjectIterable<R> flatMap(@NotNull Function<? super T, ? extends Iterable<? extends R>> mapper) {
		return () -> stream().<R>flatMap(value -> StreamSupport.stream(mapper.apply(value).spliterator(), false)).iterator();
	}

	default <R, A> R collect(@NotNull Collector<? super T, A, R> collector) {
		return stream().collect(collector);
	}

	/**
	 * The number of elements.
	 */
	/** The elements in an array of the given element type. */
	@NotNull
	@SuppressWarnings("unchecked")
	default T[] toArray(@NotNull Class<T> elementType) {
		java.util.List<T> list = new java.util.ArrayList<>();
		for (T element : this) {
			list.add(element);
		}
		return list.toArray((T[]) java.lang.reflect.Array.newInstance(elementType, list.size()));
	}

	default long count() {
		long count = 0;
		for (T ignored : this) {
			count++;
		}
		return count;
	}

	/**
	 * The first element; throws {@link java.util.NoSuchElementException} if there is none.
	 */
	@NotNull
	default T first() {
		java.util.Iterator<T> iterator = iterator();
		if (!iterator.hasNext()) {
			throw new java.util.NoSuchElementException("no element");
		}
		return iterator.next();
	}

	/** The first element; null if there is none. */
	@org.jetbrains.annotations.Nullable
	default T firstOrNull() {
		java.util.Iterator<T> iterator = iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}

	/**
	 * The first element the predicate accepts; throws {@link java.util.NoSuchElementException} if
	 * there is none.
	 */
	@NotNull
	default T firstMatch(@NotNull Predicate<? super T> predicate) {
		for (T value : this) {
			if (predicate.test(value)) {
				return value;
			}
		}
		throw new java.util.NoSuchElementException("no element matches");
	}

	/** Whether the predicate accepts at least one element. */
	default boolean anyMatch(@NotNull Predicate<? super T> predicate) {
		for (T value : this) {
			if (predicate.test(value)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the predicate accepts every element (true for none). */
	default boolean allMatch(@NotNull Predicate<? super T> predicate) {
		for (T value : this) {
			if (!predicate.test(value)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the predicate accepts no element. */
	default boolean noneMatch(@NotNull Predicate<? super T> predicate) {
		return !anyMatch(predicate);
	}

	/** The values without repeats, each where it first occurs. */
	@NotNull
	default ObjectIterable<T> distinct() {
		return () -> stream().distinct().iterator();
	}

	/** The values in the opposite order. */
	@NotNull
	default ObjectIterable<T> reversed() {
		return () -> {
			List<T> values = new ArrayList<>();
			forEach(values::add);
			Collections.reverse(values);
			return values.iterator();
		};
	}
}
