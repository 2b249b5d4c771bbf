package com.calnolio.base.collection;

import java.util.AbstractList;
import java.util.List;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * Views between the JDK's collections and these.
 */
public final class JdkCollectionBridge {

	private JdkCollectionBridge() {
	}

	/** The JDK iterable as an object iterable (a view). */
	@NotNull
	public static <T> ObjectIterable<T> asYdkObjectIterable(@NotNull Iterable<? extends T> iterable) {
		return () -> {
			java.util.Iterator<? extends T> iterator = iterable.iterator();
			return new java.util.Iterator<T>() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public T next() {
					return iterator.next();
				}
			};
		};
	}

	/** The list as an unmodifiable JDK list (a view). */
	@NotNull
	public static <T> List<T> asJdkList(@NotNull RList<T> list) {
		return new AbstractList<T>() {
			@Override
			public T get(int index) {
				return list.get(index);
			}

			@Override
			public int size() {
				return list.size();
			}
		};
	}
}
