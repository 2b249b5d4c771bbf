/*
 * Immutable pair of an investment element and the direct quotas held in it, exposed as public
 * final fields that the constructor checks for null; equality and hash both use the two fields.
 */
package com.calnolio.fi_api.quota;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * An investment together with the direct quotas its shareholders hold in it.
 */
public final class DirectInvestment implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final ConsolidationDimensionElementRef investment;
	@NotNull
	public final DirectQuotaInfo quotaInfo;

	public DirectInvestment(@NotNull ConsolidationDimensionElementRef investment, @NotNull DirectQuotaInfo quotaInfo) {
		this.investment = Objects.requireNonNull(investment, "investment");
		this.quotaInfo = Objects.requireNonNull(quotaInfo, "quotaInfo");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DirectInvestment other && investment.equals(other.investment) && quotaInfo.equals(other.quotaInfo);
	}

	@Override
	public int hashCode() {
		// Hashing the same two fields that equals compares keeps hash and equality consistent.
		return Objects.hash(investment, quotaInfo);
	}

	@Override
	public String toString() {
		return "DirectInvestment[" + investment + ": " + quotaInfo + "]";
	}
}
