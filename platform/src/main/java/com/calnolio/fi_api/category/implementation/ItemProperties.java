/*
 * Immutable value naming an item and the name it should get, passed with a UniqueLock to
 * CategoryApi.updateItem.
 */
package com.calnolio.fi_api.category.implementation;

import com.calnolio.fi_api.category.ItemRef;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The properties of an item (position) to be updated through the category API: the item and its new name.
 */
public final class ItemProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ItemRef ref;
	@NotNull
	private final String name;

	/**
	 * Null arguments fail here with NullPointerException carrying the field name, not later when
	 * the update is applied.
	 */
	public ItemProperties(@NotNull ItemRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public ItemRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Requires the same ItemRef and the same name, so two renames of one item to different
		// names are not equal.
		return o instanceof ItemProperties other && ref.equals(other.ref) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ref, name);
	}

	@Override
	public String toString() {
		return "ItemProperties[" + ref + ", " + name + "]";
	}
}
