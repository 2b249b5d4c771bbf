/*
 * Organization element for a consolidation unit's cancellation reference, holding just the ref and
 * name of the base class. Instances are made only through its Builder, since the constructor is
 * private.
 */
package com.calnolio.fi_api.organizationelement;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A cancellation reference of a consolidation unit.
 */
public final class ConsolidationUnitCancellationReference extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	private ConsolidationUnitCancellationReference(@NotNull OrganizationElementRef ref, @NotNull String name) {
		super(ref, name);
	}

	/**
	 * Builds a ConsolidationUnitCancellationReference; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		/**
		 * Both fields start null and stay so until set. The setters do not check, so passing null
		 * leaves the value missing.
		 */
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
		 * Checks ref before name, so with both unset the message reports the ref. The builder is
		 * not reset, so calling build again yields another equal instance.
		 */
		@NotNull
		public ConsolidationUnitCancellationReference build() {
			if (ref == null) {
				throw new IllegalStateException("ConsolidationUnitCancellationReference: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("ConsolidationUnitCancellationReference: name is missing");
			}
			return new ConsolidationUnitCancellationReference(ref, name);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConsolidationUnitCancellationReference other && super.equals(o) && true;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationUnitCancellationReference[" + ref() + ", " + name() + "]";
	}
}
