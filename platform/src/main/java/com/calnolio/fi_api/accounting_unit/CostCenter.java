/*
 * Immutable, serializable value describing one cost center: its ref, name, position within its
 * financial area, owning reporting entity and partner refs. The constructor validates and copies
 * every input, so accessors return the stored values directly and the partner list cannot be
 * modified through them.
 */
package com.calnolio.fi_api.accounting_unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.fi_api.partner.PartnerItemRef;

import org.jetbrains.annotations.NotNull;

/**
 * A cost center: the reporting entity it belongs to, its index there and its partners.
 */
public final class CostCenter implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final CostCenterRef ref;
	@NotNull
	private final String name;
	private final int indexInFinancialArea;
	@NotNull
	private final ReportingEntityRef reportingEntityRef;
	@NotNull
	private final List<PartnerItemRef> partnerSet;

	public CostCenter(@NotNull CostCenterRef ref, @NotNull String name, int indexInFinancialArea, @NotNull ReportingEntityRef reportingEntityRef, @NotNull Iterable<? extends PartnerItemRef> partnerSet) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		// A negative index is rejected with IllegalStateException while 0 is accepted, so for
		// example -1 fails and the message names the ref.
		if (indexInFinancialArea < 0) {
			throw new IllegalStateException("cost center " + ref + " is not part of its reporting entity");
		}
		this.indexInFinancialArea = indexInFinancialArea;
		this.reportingEntityRef = Objects.requireNonNull(reportingEntityRef, "reportingEntityRef");
		// Copies the partners in iteration order, duplicates included, so later changes to the
		// caller's iterable do not reach this object.
		List<PartnerItemRef> partnerSetCopy = new ArrayList<>();
		Objects.requireNonNull(partnerSet, "partnerSet").forEach(partnerSetCopy::add);
		this.partnerSet = Collections.unmodifiableList(partnerSetCopy);
	}

	@NotNull
	public CostCenterRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	public int indexInFinancialArea() {
		return indexInFinancialArea;
	}

	@NotNull
	public ReportingEntityRef reportingEntityRef() {
		return reportingEntityRef;
	}

	@NotNull
	public List<PartnerItemRef> partnerSet() {
		return partnerSet;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CostCenter other && ref.equals(other.ref) && name.equals(other.name) && indexInFinancialArea == other.indexInFinancialArea && reportingEntityRef.equals(other.reportingEntityRef) && partnerSet.equals(other.partnerSet);
	}

	@Override
	public int hashCode() {
		// Hashes the ref alone; this agrees with equals because equal cost centers always have
		// equal refs.
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		return "CostCenter[" + ref() + ", " + name() + "]";
	}
}
