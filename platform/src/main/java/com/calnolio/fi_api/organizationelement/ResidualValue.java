/*
 * Immutable organization element that holds only the inherited ref and name and adds no fields of
 * its own. Instances are made through Builder, which collects both values and refuses to build
 * until each has been set; equality, hashing and the string form all rest on those two inherited
 * values.
 */
package com.calnolio.fi_api.organizationelement;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A residual value of the organization hierarchy.
 */
public final class ResidualValue extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	private ResidualValue(@NotNull OrganizationElementRef ref, @NotNull String name) {
		super(ref, name);
	}

	/**
	 * Builds a ResidualValue; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		private OrganizationElementRef ref;
		private String name;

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

		/**
		 * Checks ref before name, so with both unset the message names ref. A setter given null
		 * leaves its field unset, so the failure surfaces here as IllegalStateException rather
		 * than later in the constructor.
		 */
		@NotNull
		public ResidualValue build() {
			if (ref == null) {
				throw new IllegalStateException("ResidualValue: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("ResidualValue: name is missing");
			}
			return new ResidualValue(ref, name);
		}
	}

	/**
	 * Equal only to another ResidualValue whose inherited part compares equal; no subclass state
	 * takes part.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof ResidualValue other && super.equals(o) && true;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "ResidualValue[" + ref() + ", " + name() + "]";
	}
}
