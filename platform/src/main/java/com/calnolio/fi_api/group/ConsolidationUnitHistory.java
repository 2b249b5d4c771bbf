package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYear;
import com.calnolio.fi_api.accountinginfo.AccountingInfo;
import com.calnolio.fi_api.accountinginfo.AccountingInfoChange;
import com.calnolio.fi_api.period.Moment;

import org.jetbrains.annotations.NotNull;

/**
 * The history of how one consolidation unit is consolidated: the changes of its accounting info
 * in time order.
 */
public final class ConsolidationUnitHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The consolidation unit. */
	@NotNull
	public final ConsolidationUnitRef investmentRef;
	@NotNull
	private final List<AccountingInfoChange> changes;

	private ConsolidationUnitHistory(@NotNull ConsolidationUnitRef investmentRef, @NotNull List<AccountingInfoChange> changes) {
		this.investmentRef = investmentRef;
		this.changes = changes;
	}

	/**
	 * @param changes the changes in time order
	 */
	@NotNull
	public static ConsolidationUnitHistory of(@NotNull ConsolidationUnitRef unitRef, @NotNull Iterable<? extends AccountingInfoChange> changes) {
		List<AccountingInfoChange> copy = new ArrayList<>();
		changes.forEach(copy::add);
		return new ConsolidationUnitHistory(Objects.requireNonNull(unitRef), Collections.unmodifiableList(copy));
	}

	@NotNull
	public List<AccountingInfoChange> changes() {
		return changes;
	}

	/**
	 * The accounting info in effect at the given point in time: that of the last change at or
	 * before it; {@link AccountingInfo#NONE} before the first change.
	 */
	@NotNull
	public AccountingInfo accountingInfo(@NotNull MonthOfYear period, @NotNull Moment moment) {
		AccountingInfo result = AccountingInfo.NONE;
		for (AccountingInfoChange change : changes) {
			if (change.isEffectiveAt(period, moment)) {
				result = change.info;
			}
			else {
				break;
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConsolidationUnitHistory other && investmentRef.equals(other.investmentRef) && changes.equals(other.changes);
	}

	@Override
	public int hashCode() {
		return investmentRef.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationUnitHistory[" + investmentRef + ", " + changes + "]";
	}
}
