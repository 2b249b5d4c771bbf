/*
 * Immutable organization element that points at another element through sourceRef, lists its
 * direct children and carries a quota. Instances come only from the nested Builder, whose build()
 * checks each value for presence and then calls the private constructor, which copies the children
 * into an unmodifiable list. Equality compares the inherited state plus sourceRef, the children in
 * order and the quota, while the hash comes from the superclass alone.
 */
package com.calnolio.fi_api.organizationelement.group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a consolidation unit group: the referenced element, direct children and the quota.
 */
public final class ConsolidationUnitGroupReference extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Ref sourceRef;
	@NotNull
	private final List<Ref> directChildren;
	private final double quota;

	private ConsolidationUnitGroupReference(@NotNull OrganizationElementRef ref, @NotNull String name, @NotNull Ref sourceRef, @NotNull Iterable<? extends Ref> directChildren, double quota) {
		super(ref, name);
		this.sourceRef = Objects.requireNonNull(sourceRef, "sourceRef");
		// Copying into a fresh list means later changes to the caller's iterable do not reach this
		// object; null elements are kept as they are.
		List<Ref> directChildrenCopy = new ArrayList<>();
		Objects.requireNonNull(directChildren, "directChildren").forEach(directChildrenCopy::add);
		this.directChildren = Collections.unmodifiableList(directChildrenCopy);
		this.quota = quota;
	}

	@NotNull
	public Ref sourceRef() {
		return sourceRef;
	}

	@NotNull
	public List<Ref> directChildren() {
		return directChildren;
	}

	public double quota() {
		return quota;
	}

	/**
	 * Builds a ConsolidationUnitGroupReference; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		private OrganizationElementRef ref;
		private String name;
		private Ref sourceRef;
		private Iterable<? extends Ref> directChildren;
		/**
		 * Boxed so that build() can tell an unset quota (null) from a set value such as 0.0.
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
		public Builder directChildren(@NotNull Iterable<? extends Ref> directChildren) {
			this.directChildren = directChildren;
			return this;
		}

		@NotNull
		public Builder quota(double quota) {
			this.quota = quota;
			return this;
		}

		@NotNull
		public ConsolidationUnitGroupReference build() {
			// Checks run in field order, so with several values missing the message names the
			// first one, for example ref before name.
			if (ref == null) {
				throw new IllegalStateException("ConsolidationUnitGroupReference: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("ConsolidationUnitGroupReference: name is missing");
			}
			if (sourceRef == null) {
				throw new IllegalStateException("ConsolidationUnitGroupReference: sourceRef is missing");
			}
			if (directChildren == null) {
				throw new IllegalStateException("ConsolidationUnitGroupReference: directChildren is missing");
			}
			if (quota == null) {
				throw new IllegalStateException("ConsolidationUnitGroupReference: quota is missing");
			}
			return new ConsolidationUnitGroupReference(ref, name, sourceRef, directChildren, quota);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare makes two NaN quotas equal and keeps 0.0 and -0.0 apart, unlike ==;
		// List.equals needs the children in the same positions.
		return o instanceof ConsolidationUnitGroupReference other && super.equals(o) && sourceRef.equals(other.sourceRef) && directChildren.equals(other.directChildren) && Double.compare(quota, other.quota) == 0;
	}

	@Override
	public int hashCode() {
		// Only the inherited state feeds the hash; objects equal here also pass super.equals, so
		// they share a hash code.
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationUnitGroupReference[" + ref() + ", " + name() + "]";
	}
}
