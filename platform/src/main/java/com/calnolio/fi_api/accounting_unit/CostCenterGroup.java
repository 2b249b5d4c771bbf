/*
 * Immutable, serializable value for a cost center group, created only through its Builder. The
 * builder collects values without checking them; build verifies the required ones, supplies an
 * empty structure when none was set, and hands everything to the private constructor. The
 * constructor rejects nulls and copies both iterables into unmodifiable lists. Equality compares
 * every field, while the hash uses only the ref.
 */
package com.calnolio.fi_api.accounting_unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.fi_api.partner.PartnerItemRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group of cost centers: the reporting entity it belongs to, its partners and its cost center structure.
 */
public final class CostCenterGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final CostCenterGroupRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final ReportingEntityRef reportingEntityRef;
	@NotNull
	private final List<PartnerItemRef> partnerSet;
	/**
	 * The constructor rejects null here, so a built group always carries a list, which is empty
	 * when the builder received none.
	 */
	@Nullable
	private final List<AccountingUnitRef> costCenterStructure;

	private CostCenterGroup(@NotNull CostCenterGroupRef ref, @NotNull String name, @NotNull ReportingEntityRef reportingEntityRef, @NotNull Iterable<? extends PartnerItemRef> partnerSet, @Nullable Iterable<? extends AccountingUnitRef> costCenterStructure) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.reportingEntityRef = Objects.requireNonNull(reportingEntityRef, "reportingEntityRef");
		List<PartnerItemRef> partnerSetCopy = new ArrayList<>();
		Objects.requireNonNull(partnerSet, "partnerSet").forEach(partnerSetCopy::add);
		this.partnerSet = Collections.unmodifiableList(partnerSetCopy);
		// The structure is copied in iteration order, so its refs keep the order the caller
		// supplied.
		List<AccountingUnitRef> costCenterStructureCopy = new ArrayList<>();
		Objects.requireNonNull(costCenterStructure, "costCenterStructure").forEach(costCenterStructureCopy::add);
		this.costCenterStructure = Collections.unmodifiableList(costCenterStructureCopy);
	}

	@NotNull
	public CostCenterGroupRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public ReportingEntityRef reportingEntityRef() {
		return reportingEntityRef;
	}

	@NotNull
	public List<PartnerItemRef> partnerSet() {
		return partnerSet;
	}

	@Nullable
	public List<AccountingUnitRef> costCenterStructure() {
		return costCenterStructure;
	}

	/**
	 * Builds a CostCenterGroup; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		/**
		 * Builder fields stay null until set; setters accept any value, including null, and only
		 * build checks them.
		 */
		private CostCenterGroupRef ref;
		private String name;
		private ReportingEntityRef reportingEntityRef;
		private Iterable<? extends PartnerItemRef> partnerSet;
		private Iterable<? extends AccountingUnitRef> costCenterStructure;

		private Builder() {
		}

		@NotNull
		public static Builder of() {
			return new Builder();
		}

		@NotNull
		public Builder ref(@NotNull CostCenterGroupRef ref) {
			this.ref = ref;
			return this;
		}

		@NotNull
		public Builder name(@NotNull String name) {
			this.name = name;
			return this;
		}

		@NotNull
		public Builder reportingEntityRef(@NotNull ReportingEntityRef reportingEntityRef) {
			this.reportingEntityRef = reportingEntityRef;
			return this;
		}

		@NotNull
		public Builder partnerSet(@NotNull Iterable<? extends PartnerItemRef> partnerSet) {
			this.partnerSet = partnerSet;
			return this;
		}

		/**
		 * Each call replaces the structure stored by an earlier call rather than appending to it;
		 * passing null resets it so build falls back to an empty list.
		 */
		@NotNull
		public Builder addCostCenterStructure(@Nullable Iterable<? extends AccountingUnitRef> costCenterStructure) {
			this.costCenterStructure = costCenterStructure;
			return this;
		}

		/**
		 * Checks run in field order, so with both ref and name missing the exception reports the
		 * ref. The iterables are held uncopied until this point, so changes made to them before
		 * build are included.
		 */
		@NotNull
		public CostCenterGroup build() {
			if (ref == null) {
				throw new IllegalStateException("CostCenterGroup: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("CostCenterGroup: name is missing");
			}
			if (reportingEntityRef == null) {
				throw new IllegalStateException("CostCenterGroup: reportingEntityRef is missing");
			}
			if (partnerSet == null) {
				throw new IllegalStateException("CostCenterGroup: partnerSet is missing");
			}
			return new CostCenterGroup(ref, name, reportingEntityRef, partnerSet, costCenterStructure == null ? List.of() : costCenterStructure);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CostCenterGroup other && ref.equals(other.ref) && name.equals(other.name) && reportingEntityRef.equals(other.reportingEntityRef) && partnerSet.equals(other.partnerSet) && Objects.equals(costCenterStructure, other.costCenterStructure);
	}

	@Override
	public int hashCode() {
		// Hashes only the ref; groups that are equal always share a ref, so this agrees with
		// equals.
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		return "CostCenterGroup[" + ref() + ", " + name() + "]";
	}
}
