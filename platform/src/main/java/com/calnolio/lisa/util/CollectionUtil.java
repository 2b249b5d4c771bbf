package com.calnolio.lisa.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for collections.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/** Removes every null element from the collection. */
	public static void removeAllNullValues(@NotNull Collection<?> collection) {
		collection.removeIf(java.util.Objects::isNull);
	}

	/** Whether both maps hold the same keys with equal values (whatever their map classes). */
	public static boolean hasSameContent(@NotNull java.util.Map<?, ?> first, @NotNull java.util.Map<?, ?> second) {
		if (first.size() != second.size()) {
			return false;
		}
		for (java.util.Map.Entry<?, ?> entry : first.entrySet()) {
			if (!second.containsKey(entry.getKey()) || !java.util.Objects.equals(entry.getValue(), second.get(entry.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the collection is null, empty or holds nothing but nulls. */
	@Contract("null -> true")
	public static boolean hasOnlyNullValues(@Nullable Collection<?> collection) {
		if (collection == null) {
			return true;
		}
		for (Object o : collection) {
			if (o != null) {
				return false;
			}
		}
		return true;
	}

	/** A new list with the elements of the first list followed by those of the second. */
	@NotNull
	public static <T> List<T> concatLists(@NotNull List<? extends T> first, @NotNull List<? extends T> second) {
		List<T> result = new java.util.ArrayList<>(first.size() + second.size());
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	/** A read-only view of the list. */
	@NotNull
	public static <T> List<T> unmodifiableList(@NotNull List<? extends T> list) {
		return Collections.unmodifiableList(list);
	}

	/** A read-only view of the set. */
	@NotNull
	public static <T> Set<T> unmodifiableSet(@NotNull Set<? extends T> set) {
		return Collections.unmodifiableSet(set);
	}

	/** A read-only view of the map. */
	@NotNull
	public static <K, V> Map<K, V> unmodifiableMap(@NotNull Map<? extends K, ? extends V> map) {
		return Collections.unmodifiableMap(map);
	}

	/** The ids as a modifiable set (duplicates once). */
	@NotNull
	public static Set<Long> buildSet(@NotNull long[] ids) {
		Set<Long> set = new java.util.HashSet<>();
		for (long id : ids) {
			set.add(id);
		}
		return set;
	}

	/** The ids as a modifiable set in their order. */
	@NotNull
	public static Set<Long> buildLinkHashSet(@NotNull long[] ids) {
		Set<Long> set = new java.util.LinkedHashSet<>();
		for (long id : ids) {
			set.add(id);
		}
		return set;
	}

	/** A modifiable copy of the ids, in their order. */
	@NotNull
	public static Set<Long> buildLinkHashSet(@NotNull Collection<Long> ids) {
		return new java.util.LinkedHashSet<>(ids);
	}

	/** The ids as array, in the set's order. */
	@NotNull
	public static long[] tolongArrayBySet(@NotNull Set<Long> ids) {
		long[] result = new long[ids.size()];
		int i = 0;
		for (Long id : ids) {
			result[i++] = id;
		}
		return result;
	}

	/** The elements as shown to the user, separated by ", ". */
	@NotNull
	public static String buildListString(@NotNull Collection<?> list) {
		return buildListString(list, ", ");
	}

	/** The elements (data values in their display form) joined by the separator. */
	public static String buildListString(@NotNull Collection<?> list, @NotNull String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object element : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(element instanceof ln.base_data.Data
					? ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString((ln.base_data.Data<?>) element)
					: String.valueOf(element));
		}
		return sb.toString();
	}

	/** Adds what the iterator returns to the collection and returns the collection. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <C extends Collection> C addAllToCollection(@NotNull C collection, @NotNull java.util.Iterator<?> iterator) {
		while (iterator.hasNext()) {
			collection.add(iterator.next());
		}
		return collection;
	}

	/** Adds the elements to the collection and returns it. */
	public static <C extends Collection> C addAllToCollection(@NotNull C collection, @NotNull Iterable<?> elements) {
		return addAllToCollection(collection, elements.iterator());
	}
}
