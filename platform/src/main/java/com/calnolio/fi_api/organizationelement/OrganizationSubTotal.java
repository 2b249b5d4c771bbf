/*
 * Organization element for a sub total, adding one flag, calcToPrevSubtotal, to the ref and name.
 * It is made only through its Builder.
 */
package com.calnolio.fi_api.organizationelement;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A sub total of the organization hierarchy.
 */
public final class OrganizationSubTotal extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	private final boolean calcToPrevSubtotal;

	private OrganizationSubTotal(@NotNull OrganizationElementRef ref, @NotNull String name, boolean calcToPrevSubtotal) {
		super(ref, name);
		this.calcToPrevSubtotal = calcToPrevSubtotal;
	}

	public boolean calcToPrevSubtotal() {
		return calcToPrevSubtotal;
	}

	/**
	 * Builds a OrganizationSubTotal; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		private OrganizationElementRef ref;
		private String name;
		/**
		 * Boxed so that an unset flag (null) differs from false. build can then demand that the
		 * flag be set explicitly, even to false.
		 */
		private Boolean calcToPrevSubtotal;

		private Builder() {
		}

		@NotNull
		public static Builder of() {
			return new Builder();
		}

		@NotNull
		public Builder ref(@NotNull OrganizationElementRef ref) {
			this.ref = ref;
			return this;
		}

		@NotNull
		public Builder name(@NotNull String name) {
			this.name = name;
			return this;
		}

		@NotNull
		public Builder calcToPrevSubtotal(boolean calcToPrevSubtotal) {
			this.calcToPrevSubtotal = calcToPrevSubtotal;
			return this;
		}

		/**
		 * Checks run ref, name, flag, so only the first missing one is reported.
		 */
		@NotNull
		public OrganizationSubTotal build() {
			if (ref == null) {
				throw new IllegalStateException("OrganizationSubTotal: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("OrganizationSubTotal: name is missing");
			}
			// Without this check, unboxing a null flag in the constructor call below would throw
			// NullPointerException instead of this message.
			if (calcToPrevSubtotal == null) {
				throw new IllegalStateException("OrganizationSubTotal: calcToPrevSubtotal is missing");
			}
			return new OrganizationSubTotal(ref, name, calcToPrevSubtotal);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Adds the flag to the base comparison of class, ref and name. The hash stays on the ref
		// alone, so sub totals that differ only in the flag hash alike.
		return o instanceof OrganizationSubTotal other && super.equals(o) && calcToPrevSubtotal == other.calcToPrevSubtotal;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "OrganizationSubTotal[" + ref() + ", " + name() + "]";
	}
}
