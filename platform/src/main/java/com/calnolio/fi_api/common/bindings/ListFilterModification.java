package com.calnolio.fi_api.common.bindings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * Filters a list: the view holds the elements of the source the filter accepts, in source order.
 *
 * @param <T> type of the elements
 */
public final class ListFilterModification<T> {

	@NotNull
	private final Predicate<? super T> filter;

	public ListFilterModification(@NotNull Predicate<? super T> filter) {
		this.filter = filter;
	}

	/**
	 * The filtered, live view of the source list (evaluated on every read).
	 */
	@NotNull
	public ListBinding.ObservedList<T> apply(@NotNull RList<T> source) {
		ListBinding.ObservedList<T> view = new ListBinding.ObservedList<T>() {

			@NotNull
			private List<T> current() {
				List<T> result = new ArrayList<>();
				for (T value : source) {
					if (filter.test(value)) {
						result.add(value);
					}
				}
				return result;
			}

			@Override
			public int size() {
				return current().size();
			}

			@Override
			public T get(int index) {
				return current().get(index);
			}

			@Override
			public Iterator<T> iterator() {
				return current().iterator();
			}
		};
		// the view changes with its source
		source.onListChanged(event -> view.fireListChanged());
		return view;
	}
}
