package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.fi_api.period.Moment;
import com.calnolio.fi_api.quota.DirectQuotaInfo;
import com.calnolio.fi_api.quota.DirectQuotaInfoChange;

import org.jetbrains.annotations.NotNull;

/**
 * The history of the direct quotas held in one investment (an element of a consolidation
 * dimension): the changes in time order.
 */
public final class ConsolidationDimensionElementHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final ConsolidationDimensionElementRef investmentRef;
	@NotNull
	private final List<DirectQuotaInfoChange> changes;

	private ConsolidationDimensionElementHistory(@NotNull ConsolidationDimensionElementRef investmentRef,
			@NotNull List<DirectQuotaInfoChange> changes) {
		this.investmentRef = investmentRef;
		this.changes = changes;
	}

	/**
	 * @param changes the changes in time order
	 */
	@NotNull
	public static ConsolidationDimensionElementHistory of(@NotNull ConsolidationDimensionElementRef investmentRef,
			@NotNull Iterable<? extends DirectQuotaInfoChange> changes) {
		List<DirectQuotaInfoChange> copy = new ArrayList<>();
		changes.forEach(copy::add);
		return new ConsolidationDimensionElementHistory(Objects.requireNonNull(investmentRef), Collections.unmodifiableList(copy));
	}

	@NotNull
	public List<DirectQuotaInfoChange> changes() {
		return changes;
	}

	/**
	 * The direct quotas in effect at the given point in time: those of the last change at or
	 * before it; no quotas before the first change.
	 */
	@NotNull
	public DirectQuotaInfo directQuotaInfo(@NotNull MonthOfYear period, @NotNull Moment moment) {
		DirectQuotaInfo result = null;
		for (DirectQuotaInfoChange change : changes) {
			if (change.isEffectiveAt(period, moment)) {
				result = change.info;
			}
			else {
				break;
			}
		}
		return result != null ? result : DirectQuotaInfo.of(IMap.of());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConsolidationDimensionElementHistory other && investmentRef.equals(other.investmentRef)
				&& changes.equals(other.changes);
	}

	@Override
	public int hashCode() {
		return investmentRef.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationDimensionElementHistory[" + investmentRef + ", " + changes + "]";
	}
}
