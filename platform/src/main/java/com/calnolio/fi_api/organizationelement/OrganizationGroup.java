/*
 * Organization element for a group, adding a default reporting currency, its partners and its
 * direct children, which may be refs of any kind. It is built through Builder, which collects the
 * values and checks that each is set. The private constructor then copies both iterables into
 * unmodifiable lists, so later changes to the source iterables do not reach the group.
 */
package com.calnolio.fi_api.organizationelement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.partner.PartnerRef;

import org.jetbrains.annotations.NotNull;

/**
 * An organization group with its default reporting currency, partners and direct children.
 */
public final class OrganizationGroup extends OrganizationElement {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ReportingCurrencyRef defaultReportingCurrencyRef;
	@NotNull
	private final List<PartnerRef> partnerRefs;
	@NotNull
	private final List<Ref> directChildren;

	private OrganizationGroup(@NotNull OrganizationElementRef ref, @NotNull String name, @NotNull ReportingCurrencyRef defaultReportingCurrencyRef, @NotNull Iterable<? extends PartnerRef> partnerRefs, @NotNull Iterable<? extends Ref> directChildren) {
		super(ref, name);
		this.defaultReportingCurrencyRef = Objects.requireNonNull(defaultReportingCurrencyRef, "defaultReportingCurrencyRef");
		// The copies keep the order and any duplicates of the source. An empty iterable gives an
		// empty list; only null is rejected.
		List<PartnerRef> partnerRefsCopy = new ArrayList<>();
		Objects.requireNonNull(partnerRefs, "partnerRefs").forEach(partnerRefsCopy::add);
		this.partnerRefs = Collections.unmodifiableList(partnerRefsCopy);
		List<Ref> directChildrenCopy = new ArrayList<>();
		Objects.requireNonNull(directChildren, "directChildren").forEach(directChildrenCopy::add);
		this.directChildren = Collections.unmodifiableList(directChildrenCopy);
	}

	@NotNull
	public ReportingCurrencyRef defaultReportingCurrencyRef() {
		return defaultReportingCurrencyRef;
	}

	@NotNull
	public List<PartnerRef> partnerRefs() {
		return partnerRefs;
	}

	@NotNull
	public List<Ref> directChildren() {
		return directChildren;
	}

	/**
	 * Builds a OrganizationGroup; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		/**
		 * All five values start null, and a setter given null leaves that value missing for build.
		 */
		private OrganizationElementRef ref;
		private String name;
		private ReportingCurrencyRef defaultReportingCurrencyRef;
		/**
		 * The iterables are held as given until build, so changes made to them before build show
		 * up in the group.
		 */
		private Iterable<? extends PartnerRef> partnerRefs;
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
		public Builder defaultReportingCurrencyRef(@NotNull ReportingCurrencyRef defaultReportingCurrencyRef) {
			this.defaultReportingCurrencyRef = defaultReportingCurrencyRef;
			return this;
		}

		@NotNull
		public Builder partnerRefs(@NotNull Iterable<? extends PartnerRef> partnerRefs) {
			this.partnerRefs = partnerRefs;
			return this;
		}

		@NotNull
		public Builder directChildren(@NotNull Iterable<? extends Ref> directChildren) {
			this.directChildren = directChildren;
			return this;
		}

		/**
		 * Checks run in field order, ref first and direct children last, so only the first missing
		 * value is reported. Nothing is reset afterwards, so one builder can build several groups.
		 */
		@NotNull
		public OrganizationGroup build() {
			if (ref == null) {
				throw new IllegalStateException("OrganizationGroup: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("OrganizationGroup: name is missing");
			}
			if (defaultReportingCurrencyRef == null) {
				throw new IllegalStateException("OrganizationGroup: defaultReportingCurrencyRef is missing");
			}
			if (partnerRefs == null) {
				throw new IllegalStateException("OrganizationGroup: partnerRefs is missing");
			}
			if (directChildren == null) {
				throw new IllegalStateException("OrganizationGroup: directChildren is missing");
			}
			return new OrganizationGroup(ref, name, defaultReportingCurrencyRef, partnerRefs, directChildren);
		}
	}

	/**
	 * Besides class, ref and name from the base, this compares the currency and both lists element
	 * by element in order. Two groups listing the same partners in a different order are unequal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof OrganizationGroup other && super.equals(o) && defaultReportingCurrencyRef.equals(other.defaultReportingCurrencyRef) && partnerRefs.equals(other.partnerRefs) && directChildren.equals(other.directChildren);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Only ref and name appear here; the currency and the lists are left out.
	 */
	@Override
	public String toString() {
		return "OrganizationGroup[" + ref() + ", " + name() + "]";
	}
}
