package com.calnolio.fi_api.common.bindings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * A list obtained from a source binding by a modification (e.g. a permission filter).
 *
 * @param <T> type of the elements
 */
public final class ListBinding<T> implements Supplier<ListBinding.ObservedList<T>> {

	/**
	 * A list view whose changes can be listened to.
	 */
	public abstract static class ObservedList<T> implements RList<T> {

		private final List<Consumer<com.calnolio.base.collection.list.ListChangeEvent<T>>> listeners = new CopyOnWriteArrayList<>();

		/**
		 * Registers a listener that gets an event after each change reported by
		 * {@link #fireListChanged()}.
		 */
		@Override
		public void onListChanged(@NotNull Consumer<com.calnolio.base.collection.list.ListChangeEvent<T>> listener) {
			listeners.add(listener);
		}

		@Override
		public void offListChanged(@NotNull Consumer<com.calnolio.base.collection.list.ListChangeEvent<T>> listener) {
			listeners.remove(listener);
		}

		/**
		 * Tells the listeners that the list changed: a reset to its current values.
		 */
		public void fireListChanged() {
			if (listeners.isEmpty()) {
				return;
			}
			List<T> values = new java.util.ArrayList<>();
			forEach(values::add);
			com.calnolio.base.collection.list.ListChangeEvent<T> event = new com.calnolio.base.collection.list.ListChangeEvent<>(
					this, com.calnolio.base.collection.list.ListChangeEvent.Type.RESET, List.of(), values);
			for (Consumer<com.calnolio.base.collection.list.ListChangeEvent<T>> listener : listeners) {
				listener.accept(event);
			}
		}
	}

	@NotNull
	private final ObservedList<T> value;

	private ListBinding(@NotNull ObservedList<T> value) {
		this.value = value;
	}

	@NotNull
	public static <T> ListBinding<T> modifyList(@NotNull Supplier<? extends RList<T>> source,
			@NotNull ListFilterModification<T> modification) {
		return new ListBinding<>(modification.apply(source.get()));
	}

	/**
	 * The modified list (a live view of the source).
	 */
	@NotNull
	public ObservedList<T> value() {
		return value;
	}

	@NotNull
	@Override
	public ObservedList<T> get() {
		return value;
	}
}
