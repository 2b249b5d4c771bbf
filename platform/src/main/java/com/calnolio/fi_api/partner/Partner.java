/*
 * Base for partner elements holding a non-null ref and name; subclasses supply equals, while the
 * hash here comes from ref alone and toString prints the runtime class's simple name.
 */
package com.calnolio.fi_api.partner;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A partner element (item or group) as seen through the partner API.
 */
public abstract class Partner implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final PartnerRef ref;
	@NotNull
	private final String name;

	protected Partner(@NotNull PartnerRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public PartnerRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public int hashCode() {
		// The equals methods of PartnerItem and PartnerGroup both compare ref, so objects equal
		// there share this hash.
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ref + ", " + name + "]";
	}
}
