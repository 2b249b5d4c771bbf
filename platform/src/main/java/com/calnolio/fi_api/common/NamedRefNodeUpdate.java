package com.calnolio.fi_api.common;

import java.util.Objects;

import com.calnolio.base.collection.Update;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.tree.RNode;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the payload of a tree node by a fixed named ref, keeping the children (e.g. to show
 * an element the user may not see as an anonymous placeholder).
 */
public final class NamedRefNodeUpdate implements Update<RNode<NamedRef>> {

	@NotNull
	private final NamedRef replacement;

	public NamedRefNodeUpdate(@NotNull NamedRef replacement) {
		this.replacement = Objects.requireNonNull(replacement);
	}

	@NotNull
	public NamedRef getReplacement() {
		return replacement;
	}

	@NotNull
	@Override
	public RNode<NamedRef> apply(@NotNull RNode<NamedRef> current) {
		return new RNode<NamedRef>() {
			@NotNull
			@Override
			public NamedRef payload() {
				return replacement;
			}

			@Override
			public boolean isBranch() {
				return current.isBranch();
			}

			@NotNull
			@Override
			public RList<? extends RNode<NamedRef>> rChildren() {
				return current.rChildren();
			}
		};
	}
}
