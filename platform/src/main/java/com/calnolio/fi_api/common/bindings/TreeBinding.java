package com.calnolio.fi_api.common.bindings;

import java.util.function.Supplier;

import com.calnolio.base.collection.tree.RTree;

import org.jetbrains.annotations.NotNull;

/**
 * A tree obtained from a source binding by a modification (e.g. a permission filter).
 *
 * @param <T> type of the payloads
 */
public final class TreeBinding<T> implements Supplier<RTree<T>> {

	@NotNull
	private final RTree<T> value;

	private TreeBinding(@NotNull RTree<T> value) {
		this.value = value;
	}

	/**
	 * Binds the modified view of the source's tree.
	 */
	@NotNull
	public static <T> TreeBinding<T> modifyTree(@NotNull Supplier<? extends RTree<T>> source,
			@NotNull TreeFilterModification<T> modification) {
		return new TreeBinding<>(modification.apply(source.get()));
	}

	/**
	 * The modified tree (a live view: changes of the source show through).
	 */
	@NotNull
	public RTree<T> value() {
		return value;
	}

	@NotNull
	@Override
	public RTree<T> get() {
		return value;
	}
}
