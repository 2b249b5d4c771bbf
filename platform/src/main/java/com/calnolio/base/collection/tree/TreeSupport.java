package com.calnolio.base.collection.tree;

import java.util.Collections;
import java.util.List;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers shared by the tree classes.
 */
final class TreeSupport {

	private TreeSupport() {
	}

	/**
	 * An iterable over a snapshot of the list.
	 */
	@NotNull
	static <E> ObjectIterable<E> iterable(@NotNull List<E> list) {
		List<E> snapshot = Collections.unmodifiableList(list);
		return snapshot::iterator;
	}

	/**
	 * A read-only RList view of the list.
	 */
	@NotNull
	static <E> RList<E> rList(@NotNull List<E> list) {
		return new RList<E>() {
			@Override
			public int size() {
				return list.size();
			}

			@Override
			public E get(int index) {
				return list.get(index);
			}

			@Override
			public java.util.Iterator<E> iterator() {
				return Collections.unmodifiableList(list).iterator();
			}
		};
	}
}
