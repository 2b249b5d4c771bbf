/*
 * Holds one consolidation reporting entity as a value that is built through the nested Builder.
 * The builder collects the fields, and build checks that each required one is set and fills in an
 * empty default cost center. The private constructor then checks for null again and copies both
 * iterables into unmodifiable lists. After construction no field changes, so callers may keep the
 * returned lists. Equality compares every field, while the hash uses only the reference.
 */
package com.calnolio.fi_api.accounting_unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.collection.solo.IOptional;
import com.calnolio.base.time.CalendarMonth;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.partner.PartnerItemRef;

import org.jetbrains.annotations.NotNull;

/**
 * A consolidation reporting entity: its default currencies, the start of its fiscal year, its cost centers and partners.
 */
public final class ConsolidationReportingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ConsolidationReportingEntityRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final TransactionCurrencyRef defaultTransactionCurrencyRef;
	@NotNull
	private final ReportingCurrencyRef defaultReportingCurrencyRef;
	@NotNull
	private final CalendarMonth startOfFiscalYear;
	@NotNull
	private final IOptional<CostCenterRef> defaultCostCenterRef;
	/**
	 * The element type is AccountingUnitRef, which is wider than the CostCenterRef of the default,
	 * so any accounting unit reference may appear here.
	 */
	@NotNull
	private final List<AccountingUnitRef> costCenterRefs;
	@NotNull
	private final List<PartnerItemRef> partnerSet;

	/**
	 * Each iterable is read once into a new ArrayList that is wrapped unmodifiable, so later
	 * changes to it are not seen. The null checks name the field in the NullPointerException
	 * message.
	 */
	private ConsolidationReportingEntity(@NotNull ConsolidationReportingEntityRef ref, @NotNull String name, @NotNull TransactionCurrencyRef defaultTransactionCurrencyRef, @NotNull ReportingCurrencyRef defaultReportingCurrencyRef, @NotNull CalendarMonth startOfFiscalYear, @NotNull IOptional<CostCenterRef> defaultCostCenterRef, @NotNull Iterable<? extends AccountingUnitRef> costCenterRefs, @NotNull Iterable<? extends PartnerItemRef> partnerSet) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.defaultTransactionCurrencyRef = Objects.requireNonNull(defaultTransactionCurrencyRef, "defaultTransactionCurrencyRef");
		this.defaultReportingCurrencyRef = Objects.requireNonNull(defaultReportingCurrencyRef, "defaultReportingCurrencyRef");
		this.startOfFiscalYear = Objects.requireNonNull(startOfFiscalYear, "startOfFiscalYear");
		// Through the builder this is never null, because build fills in IOptional.of() first.
		this.defaultCostCenterRef = Objects.requireNonNull(defaultCostCenterRef, "defaultCostCenterRef");
		List<AccountingUnitRef> costCenterRefsCopy = new ArrayList<>();
		Objects.requireNonNull(costCenterRefs, "costCenterRefs").forEach(costCenterRefsCopy::add);
		this.costCenterRefs = Collections.unmodifiableList(costCenterRefsCopy);
		List<PartnerItemRef> partnerSetCopy = new ArrayList<>();
		Objects.requireNonNull(partnerSet, "partnerSet").forEach(partnerSetCopy::add);
		this.partnerSet = Collections.unmodifiableList(partnerSetCopy);
	}

	@NotNull
	public ConsolidationReportingEntityRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public TransactionCurrencyRef defaultTransactionCurrencyRef() {
		return defaultTransactionCurrencyRef;
	}

	@NotNull
	public ReportingCurrencyRef defaultReportingCurrencyRef() {
		return defaultReportingCurrencyRef;
	}

	@NotNull
	public CalendarMonth startOfFiscalYear() {
		return startOfFiscalYear;
	}

	@NotNull
	public IOptional<CostCenterRef> defaultCostCenterRef() {
		return defaultCostCenterRef;
	}

	@NotNull
	public List<AccountingUnitRef> costCenterRefs() {
		return costCenterRefs;
	}

	@NotNull
	public List<PartnerItemRef> partnerSet() {
		return partnerSet;
	}

	/**
	 * Builds a ConsolidationReportingEntity; {@link #build()} fails with {@link IllegalStateException} if a required value is missing.
	 */
	public static final class Builder {

		/**
		 * Fields stay null until their setter is called. The given iterables are kept without
		 * copying until build, so changes made to them before build do reach the entity.
		 */
		private ConsolidationReportingEntityRef ref;
		private String name;
		private TransactionCurrencyRef defaultTransactionCurrencyRef;
		private ReportingCurrencyRef defaultReportingCurrencyRef;
		private CalendarMonth startOfFiscalYear;
		private IOptional<CostCenterRef> defaultCostCenterRef;
		private Iterable<? extends AccountingUnitRef> costCenterRefs;
		private Iterable<? extends PartnerItemRef> partnerSet;

		/**
		 * Reached only through of().
		 */
		private Builder() {
		}

		@NotNull
		public static Builder of() {
			return new Builder();
		}

		@NotNull
		public Builder ref(@NotNull ConsolidationReportingEntityRef ref) {
			this.ref = ref;
			return this;
		}

		@NotNull
		public Builder name(@NotNull String name) {
			this.name = name;
			return this;
		}

		@NotNull
		public Builder defaultTransactionCurrencyRef(@NotNull TransactionCurrencyRef defaultTransactionCurrencyRef) {
			this.defaultTransactionCurrencyRef = defaultTransactionCurrencyRef;
			return this;
		}

		@NotNull
		public Builder defaultReportingCurrencyRef(@NotNull ReportingCurrencyRef defaultReportingCurrencyRef) {
			this.defaultReportingCurrencyRef = defaultReportingCurrencyRef;
			return this;
		}

		@NotNull
		public Builder startOfFiscalYear(@NotNull CalendarMonth startOfFiscalYear) {
			this.startOfFiscalYear = startOfFiscalYear;
			return this;
		}

		@NotNull
		public Builder defaultCostCenterRef(@NotNull IOptional<CostCenterRef> defaultCostCenterRef) {
			this.defaultCostCenterRef = defaultCostCenterRef;
			return this;
		}

		@NotNull
		public Builder costCenterRefs(@NotNull Iterable<? extends AccountingUnitRef> costCenterRefs) {
			this.costCenterRefs = costCenterRefs;
			return this;
		}

		@NotNull
		public Builder partnerSet(@NotNull Iterable<? extends PartnerItemRef> partnerSet) {
			this.partnerSet = partnerSet;
			return this;
		}

		@NotNull
		public ConsolidationReportingEntity build() {
			// The checks run in field order and stop at the first failure. E.g. with both ref and
			// name unset, the message names only ref.
			if (ref == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: ref is missing");
			}
			if (name == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: name is missing");
			}
			if (defaultTransactionCurrencyRef == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: defaultTransactionCurrencyRef is missing");
			}
			if (defaultReportingCurrencyRef == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: defaultReportingCurrencyRef is missing");
			}
			if (startOfFiscalYear == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: startOfFiscalYear is missing");
			}
			// The only optional field: when unset it becomes IOptional.of() instead of failing.
			// That value is written into the builder, so a later build reuses it.
			if (defaultCostCenterRef == null) {
				defaultCostCenterRef = IOptional.of();
			}
			if (costCenterRefs == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: costCenterRefs is missing");
			}
			if (partnerSet == null) {
				throw new IllegalStateException("ConsolidationReportingEntity: partnerSet is missing");
			}
			// The builder stays usable after this; each call makes a new entity from the current
			// values.
			return new ConsolidationReportingEntity(ref, name, defaultTransactionCurrencyRef, defaultReportingCurrencyRef, startOfFiscalYear, defaultCostCenterRef, costCenterRefs, partnerSet);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Compares every field, including the order of both lists, so two entities with the same
		// ref but different names are not equal.
		return o instanceof ConsolidationReportingEntity other && ref.equals(other.ref) && name.equals(other.name) && defaultTransactionCurrencyRef.equals(other.defaultTransactionCurrencyRef) && defaultReportingCurrencyRef.equals(other.defaultReportingCurrencyRef) && startOfFiscalYear.equals(other.startOfFiscalYear) && defaultCostCenterRef.equals(other.defaultCostCenterRef) && costCenterRefs.equals(other.costCenterRefs) && partnerSet.equals(other.partnerSet);
	}

	@Override
	public int hashCode() {
		// Hashing only the ref stays consistent with equals, because equal entities have equal
		// refs.
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		// Only ref and name appear; currencies, fiscal year and the lists are left out.
		return "ConsolidationReportingEntity[" + ref() + ", " + name() + "]";
	}
}
