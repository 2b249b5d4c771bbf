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
}
