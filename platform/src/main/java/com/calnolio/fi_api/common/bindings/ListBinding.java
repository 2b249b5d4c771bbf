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

		private final List<Consumer<? super RList<T>>> listeners = new CopyOnWriteArrayList<>();

		/**
		 * Registers a listener that gets the list after each change reported by
		 * {@link #fireListChanged()}.
		 */
		public void onListChanged(@NotNull Consumer<? super RList<T>> listener) {
			listeners.add(listener);
		}

		public void removeListChangedListener(@NotNull Consumer<? super RList<T>> listener) {
			listeners.remove(listener);
		}

		/**
		 * Tells the listeners that the list changed.
		 */
		public void fireListChanged() {
			for (Consumer<? super RList<T>> listener : listeners) {
				listener.accept(this);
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
