package com.calnolio.fi_api.accountinginfo;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYear;
import com.calnolio.fi_api.period.Moment;

import org.jetbrains.annotations.NotNull;

/**
 * The accounting info of a consolidation unit as it is from a point in time (a moment of a
 * period) on.
 */
public final class AccountingInfoChange implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final MonthOfYear period;
	@NotNull
	public final Moment moment;
	@NotNull
	public final AccountingInfo info;

	private AccountingInfoChange(@NotNull MonthOfYear period, @NotNull Moment moment, @NotNull AccountingInfo info) {
		this.period = Objects.requireNonNull(period, "period");
		this.moment = Objects.requireNonNull(moment, "moment");
		this.info = Objects.requireNonNull(info, "info");
	}

	@NotNull
	public static AccountingInfoChange of(@NotNull MonthOfYear period, @NotNull Moment moment, @NotNull AccountingInfo info) {
		return new AccountingInfoChange(period, moment, info);
	}

	/**
	 * Whether this change takes effect at or before the given point in time.
	 */
	public boolean isEffectiveAt(@NotNull MonthOfYear atPeriod, @NotNull Moment atMoment) {
		int c = period.compareTo(atPeriod);
		return c < 0 || c == 0 && moment.compareTo(atMoment) <= 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AccountingInfoChange other && period.equals(other.period) && moment == other.moment
				&& info.equals(other.info);
	}

	@Override
	public int hashCode() {
		return Objects.hash(period, moment, info);
	}

	@Override
	public String toString() {
		return "AccountingInfoChange[" + period + " " + moment + ": " + info + "]";
	}
}
