/*
 * Immutable record of how an investment is consolidated within a consolidation area, starting at a
 * period and taking effect at the start or end of it. The constructor rejects null for all five
 * fields. equals and hashCode cover every field, so the objects behave as values in sets and maps.
 */
package com.calnolio.lisa.actor.master_data;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYear;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * How an investment is consolidated in a consolidation area from a period on.
 */
public final class ConsolidationAccountingMethodContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final MonthOfYear period;
	@NotNull
	private final PeriodIntervalLimit intervalLimit;
	@NotNull
	private final URIPath consolidationArea;
	@NotNull
	private final URIPath investment;
	@NotNull
	private final ConsolidationMethod consolidationMethod;

	public ConsolidationAccountingMethodContainer(@NotNull MonthOfYear period, @NotNull PeriodIntervalLimit intervalLimit, @NotNull URIPath consolidationArea, @NotNull URIPath investment, @NotNull ConsolidationMethod consolidationMethod) {
		// Each argument is checked in order. The first null throws, naming that parameter.
		this.period = Objects.requireNonNull(period, "period");
		this.intervalLimit = Objects.requireNonNull(intervalLimit, "intervalLimit");
		this.consolidationArea = Objects.requireNonNull(consolidationArea, "consolidationArea");
		this.investment = Objects.requireNonNull(investment, "investment");
		this.consolidationMethod = Objects.requireNonNull(consolidationMethod, "consolidationMethod");
	}

	@NotNull
	public MonthOfYear period() {
		return period;
	}

	@NotNull
	public PeriodIntervalLimit intervalLimit() {
		return intervalLimit;
	}

	@NotNull
	public URIPath consolidationArea() {
		return consolidationArea;
	}

	@NotNull
	public URIPath investment() {
		return investment;
	}

	@NotNull
	public ConsolidationMethod consolidationMethod() {
		return consolidationMethod;
	}

	@Override
	public boolean equals(Object o) {
		// Every one of the five fields must match, so entries that differ only in method or area
		// are distinct.
		return o instanceof ConsolidationAccountingMethodContainer other && period.equals(other.period) && intervalLimit.equals(other.intervalLimit) && consolidationArea.equals(other.consolidationArea) && investment.equals(other.investment) && consolidationMethod.equals(other.consolidationMethod);
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal containers hash alike.
		return Objects.hash(period, intervalLimit, consolidationArea, investment, consolidationMethod);
	}

	@Override
	public String toString() {
		// Shows only the period and the interval limit. Two unequal containers can therefore print
		// the same text.
		return "ConsolidationAccountingMethodContainer[" + period() + ", " + intervalLimit() + "]";
	}
}
