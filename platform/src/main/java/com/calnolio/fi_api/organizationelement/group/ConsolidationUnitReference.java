/*
 * Immutable organization element that points at another element through sourceRef and carries a
 * quota; unlike the group variant it has no children. Values are gathered in the nested Builder,
 * checked for presence in build() and handed to the private constructor; of(Builder) is a shortcut
 * for build(). Equality adds sourceRef and quota to the inherited comparison, while the hash stays
 * the inherited one.
 */
package com.calnolio.fi_api.organizationelement.group;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a consolidation unit: the referenced element and the quota.
 */
public final class ConsolidationUnitReference extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Ref sourceRef;
	private final double quota;

	private ConsolidationUnitReference(@NotNull OrganizationElementRef ref, @NotNull String name, @NotNull Ref sourceRef, double quota) {
		super(ref, name);
		this.sourceRef = Objects.requireNonNull(sourceRef, "sourceRef");
		this.quota = quota;
	}

	@NotNull
	public Ref sourceRef() {
		return sourceRef;
	}

	public double quota() {
		return quota;
	}

	/**
	 * Builds a ConsolidationUnitReference; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		private OrganizationElementRef ref;
		private String name;
		private Ref sourceRef;
		/**
		 * Boxed so an unset quota stays null and build() can reject it, while a set 0.0 passes.
		 */
		private Double quota;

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
		public Builder sourceRef(@NotNull Ref sourceRef) {
			this.sourceRef = sourceRef;
			return this;
		}

		@NotNull
		public Builder quota(double quota) {
			this.quota = quota;
			return this;
		}

		@NotNull
		public ConsolidationUnitReference build() {
			// Checks go in field order, so when several values are missing only the first, such as
			// ref, is named in the exception.
			if (ref == null) {
				throw new IllegalStateException("ConsolidationUnitReference: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("ConsolidationUnitReference: name is missing");
			}
			if (sourceRef == null) {
				throw new IllegalStateException("ConsolidationUnitReference: sourceRef is missing");
			}
			if (quota == null) {
				throw new IllegalStateException("ConsolidationUnitReference: quota is missing");
			}
			return new ConsolidationUnitReference(ref, name, sourceRef, quota);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare makes two NaN quotas equal and keeps 0.0 and -0.0 apart.
		return o instanceof ConsolidationUnitReference other && super.equals(o) && sourceRef.equals(other.sourceRef) && Double.compare(quota, other.quota) == 0;
	}

	@Override
	public int hashCode() {
		// Only inherited state is hashed; objects equal here also pass super.equals, so their hash
		// codes match.
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationUnitReference[" + ref() + ", " + name() + "]";
	}

	/**
	 * Builds the reference from a filled builder.
	 */
	@NotNull
	public static ConsolidationUnitReference of(@NotNull Builder builder) {
		// Each call repeats the builder's checks and creates a new instance, so one builder can
		// yield several equal objects.
		return builder.build();
	}
}
