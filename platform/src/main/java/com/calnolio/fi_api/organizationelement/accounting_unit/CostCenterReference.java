/*
 * Immutable organization element that, next to the inherited ref and name, records a source
 * element ref, a double quota and an ordered list of partner refs, with no children. Builder
 * gathers the five values, build() verifies each has been set, and the private constructor copies
 * the partners into an unmodifiable list detached from the caller's iterable. equals covers every
 * field; hashCode and toString use only the inherited ref and name.
 */
package com.calnolio.fi_api.organizationelement.accounting_unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;
import com.calnolio.fi_api.partner.PartnerRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a cost center: the referenced element, the quota and partners.
 */
public final class CostCenterReference extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Ref sourceRef;
	/**
	 * No bounds are applied; whatever double the builder held, NaN included, is stored.
	 */
	private final double quota;
	@NotNull
	private final List<PartnerRef> partnerRefs;

	/**
	 * sourceRef is checked before the partners are read; a null iterable throws
	 * NullPointerException, but null partner entries are copied in unchanged.
	 */
	private CostCenterReference(@NotNull OrganizationElementRef ref, @NotNull String name, @NotNull Ref sourceRef, double quota, @NotNull Iterable<? extends PartnerRef> partnerRefs) {
		super(ref, name);
		this.sourceRef = Objects.requireNonNull(sourceRef, "sourceRef");
		this.quota = quota;
		List<PartnerRef> partnerRefsCopy = new ArrayList<>();
		Objects.requireNonNull(partnerRefs, "partnerRefs").forEach(partnerRefsCopy::add);
		this.partnerRefs = Collections.unmodifiableList(partnerRefsCopy);
	}

	@NotNull
	public Ref sourceRef() {
		return sourceRef;
	}

	public double quota() {
		return quota;
	}

	@NotNull
	public List<PartnerRef> partnerRefs() {
		return partnerRefs;
	}

	/**
	 * Builds a CostCenterReference; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		private OrganizationElementRef ref;
		private String name;
		private Ref sourceRef;
		/**
		 * Null here means the quota setter was never called, which build() turns into
		 * IllegalStateException instead of defaulting to 0.0.
		 */
		private Double quota;
		private Iterable<? extends PartnerRef> partnerRefs;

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
		public Builder partnerRefs(@NotNull Iterable<? extends PartnerRef> partnerRefs) {
			this.partnerRefs = partnerRefs;
			return this;
		}

		/**
		 * Reports the first unset value in the order ref, name, sourceRef, quota, partnerRefs; the
		 * builder keeps its values, so repeated calls each build a new instance.
		 */
		@NotNull
		public CostCenterReference build() {
			if (ref == null) {
				throw new IllegalStateException("CostCenterReference: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("CostCenterReference: name is missing");
			}
			if (sourceRef == null) {
				throw new IllegalStateException("CostCenterReference: sourceRef is missing");
			}
			if (quota == null) {
				throw new IllegalStateException("CostCenterReference: quota is missing");
			}
			if (partnerRefs == null) {
				throw new IllegalStateException("CostCenterReference: partnerRefs is missing");
			}
			return new CostCenterReference(ref, name, sourceRef, quota, partnerRefs);
		}
	}

	/**
	 * Partners compare in order, so [p1, p2] and [p2, p1] differ; quotas go through
	 * Double.compare, treating NaN as equal to itself.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof CostCenterReference other && super.equals(o) && sourceRef.equals(other.sourceRef) && Double.compare(quota, other.quota) == 0 && partnerRefs.equals(other.partnerRefs);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "CostCenterReference[" + ref() + ", " + name() + "]";
	}
}
