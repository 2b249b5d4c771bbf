package com.calnolio.base.collection.map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds an IMap whose keys keep the order in which they were added.
 */
public class ILinkedMapBuilder<K, V> extends IMapBuilder<K, V> {

	@NotNull
	public static <K, V> ILinkedMapBuilder<K, V> of() {
		return new ILinkedMapBuilder<>();
	}
}
