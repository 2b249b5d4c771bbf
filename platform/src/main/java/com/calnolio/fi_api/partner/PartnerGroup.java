/*
 * Immutable partner group whose children refs keep the order given, copied into an unmodifiable
 * list when the group is built.
 */
package com.calnolio.fi_api.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A group of partners with its children (items and groups) in order.
 */
public final class PartnerGroup extends Partner {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final List<PartnerRef> children;

	private PartnerGroup(@NotNull PartnerGroupRef ref, @NotNull String name, @NotNull Iterable<? extends PartnerRef> children) {
		super(ref, name);
		List<PartnerRef> copy = new ArrayList<>();
		// Copying detaches the group from later changes to the caller's iterable; a null iterable
		// fails here with NullPointerException.
		children.forEach(copy::add);
		this.children = Collections.unmodifiableList(copy);
	}

	@NotNull
	public static PartnerGroup of(@NotNull PartnerGroupRef ref, @NotNull String name, @NotNull Iterable<? extends PartnerRef> children) {
		return new PartnerGroup(ref, name, children);
	}

	@NotNull
	@Override
	public PartnerGroupRef ref() {
		// The cast cannot fail because the only constructor accepts a PartnerGroupRef.
		return (PartnerGroupRef) super.ref();
	}

	@NotNull
	public List<PartnerRef> children() {
		return children;
	}

	@Override
	public boolean equals(Object o) {
		// Children compare in order, so the same refs in another order make two groups unequal.
		return o instanceof PartnerGroup other && ref().equals(other.ref()) && name().equals(other.name())
				&& children.equals(other.children);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
