/*
 * Immutable organization element that adds an ordered list of direct child refs to the inherited
 * ref and name. Builder gathers the three values, build() checks that each was set, and the
 * private constructor copies the children into its own unmodifiable list, so the instance is
 * detached from the caller's collection. equals compares the children as well, while hashCode and
 * toString use only the inherited part.
 */
package com.calnolio.fi_api.organizationelement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A restricted organization group with its direct children.
 */
public final class RestrictedOrganizationGroup extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Snapshot taken at construction: it keeps the iteration order and any null or duplicate
	 * entries of the supplied iterable, and any attempt to change it throws
	 * UnsupportedOperationException.
	 */
	@NotNull
	private final List<Ref> directChildren;

	private RestrictedOrganizationGroup(@NotNull OrganizationElementRef ref, @NotNull String name, @NotNull Iterable<? extends Ref> directChildren) {
		super(ref, name);
		List<Ref> directChildrenCopy = new ArrayList<>();
		Objects.requireNonNull(directChildren, "directChildren").forEach(directChildrenCopy::add);
		this.directChildren = Collections.unmodifiableList(directChildrenCopy);
	}

	@NotNull
	public List<Ref> directChildren() {
		return directChildren;
	}

	/**
	 * Builds a RestrictedOrganizationGroup; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		private OrganizationElementRef ref;
		private String name;
		/**
		 * Held by reference until build(), so changes made to the iterable between
		 * directChildren(...) and build() are what gets copied; after build() the instance no
		 * longer sees them.
		 */
		private Iterable<? extends Ref> directChildren;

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
		public Builder directChildren(@NotNull Iterable<? extends Ref> directChildren) {
			this.directChildren = directChildren;
			return this;
		}

		@NotNull
		public RestrictedOrganizationGroup build() {
			if (ref == null) {
				throw new IllegalStateException("RestrictedOrganizationGroup: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("RestrictedOrganizationGroup: name is missing");
			}
			if (directChildren == null) {
				throw new IllegalStateException("RestrictedOrganizationGroup: directChildren is missing");
			}
			return new RestrictedOrganizationGroup(ref, name, directChildren);
		}
	}

	/**
	 * Children compare as lists, so order counts: children [a, b] and [b, a] make two groups
	 * unequal even with the same ref and name.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof RestrictedOrganizationGroup other && super.equals(o) && directChildren.equals(other.directChildren);
	}

	/**
	 * Only the inherited hash is used, so groups differing only in their children share a hash
	 * code while equals still separates them.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "RestrictedOrganizationGroup[" + ref() + ", " + name() + "]";
	}
}
