package com.calnolio.base.collection.list;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A change of an observed list: the list, the kind of change, and the values removed and added.
 */
public final class ListChangeEvent<T> {

	public enum Type {
		ADD,
		REMOVE,
		REPLACE,
		/** The whole content was replaced. */
		RESET
	}

	/** Values of the change; empty where the change has none. */
	public static final class Elements<T> implements Iterable<T> {

		private final List<T> values;

		Elements(@NotNull List<? extends T> values) {
			this.values = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(values));
		}

		public boolean isPresent() {
			return !values.isEmpty();
		}

		public int size() {
			return values.size();
		}

		@NotNull
		@Override
		public Iterator<T> iterator() {
			return values.iterator();
		}
	}

	@NotNull
	private final RList<T> source;
	@NotNull
	private final Type type;
	@NotNull
	private final Elements<T> oldElements;
	@NotNull
	private final Elements<T> newElements;

	public ListChangeEvent(@NotNull RList<T> source, @NotNull Type type, @NotNull List<? extends T> oldElements,
			@NotNull List<? extends T> newElements) {
		this.source = source;
		this.type = type;
		this.oldElements = new Elements<>(oldElements);
		this.newElements = new Elements<>(newElements);
	}

	@NotNull
	public RList<T> source() {
		return source;
	}

	@NotNull
	public Type type() {
		return type;
	}

	/** The values removed (or replaced). */
	@NotNull
	public Elements<T> oldElements() {
		return oldElements;
	}

	/** The values added (or put in place of the old ones). */
	@NotNull
	public Elements<T> newElements() {
		return newElements;
	}

	@Override
	public String toString() {
		return type + " -" + oldElements.values + " +" + newElements.values;
	}
}
