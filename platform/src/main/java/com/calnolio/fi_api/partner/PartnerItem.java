/*
 * Immutable single partner with a ref and a name, plus a shared QUERY_ALL instance named "*" built
 * on PartnerItemRef.QUERY_ALL.
 */
package com.calnolio.fi_api.partner;

import org.jetbrains.annotations.NotNull;

/**
 * A partner item (a single partner).
 */
public final class PartnerItem extends Partner {

	private static final long serialVersionUID = 1L;

	/** Stands for all partners. */
	public static final PartnerItem QUERY_ALL = new PartnerItem(PartnerItemRef.QUERY_ALL, "*");

	private PartnerItem(@NotNull PartnerItemRef ref, @NotNull String name) {
		super(ref, name);
	}

	@NotNull
	public static PartnerItem of(@NotNull PartnerItemRef ref, @NotNull String name) {
		return new PartnerItem(ref, name);
	}

	@NotNull
	@Override
	public PartnerItemRef ref() {
		// The cast always holds because the constructor accepts only a PartnerItemRef.
		return (PartnerItemRef) super.ref();
	}

	@Override
	public boolean equals(Object o) {
		// The name counts too, so two items with one ref but different names are unequal yet share
		// a hash.
		return o instanceof PartnerItem other && ref().equals(other.ref()) && name().equals(other.name());
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
