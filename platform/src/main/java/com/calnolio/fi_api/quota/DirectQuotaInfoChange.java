package com.calnolio.fi_api.quota;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYear;
import com.calnolio.fi_api.period.Moment;

import org.jetbrains.annotations.NotNull;

/**
 * The direct quotas of an investment as they are from a point in time (a moment of a period) on.
 */
public final class DirectQuotaInfoChange implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final MonthOfYear period;
	@NotNull
	public final Moment moment;
	@NotNull
	public final DirectQuotaInfo info;

	private DirectQuotaInfoChange(@NotNull MonthOfYear period, @NotNull Moment moment, @NotNull DirectQuotaInfo info) {
		this.period = Objects.requireNonNull(period, "period");
		this.moment = Objects.requireNonNull(moment, "moment");
		this.info = Objects.requireNonNull(info, "info");
	}

	@NotNull
	public static DirectQuotaInfoChange of(@NotNull MonthOfYear period, @NotNull Moment moment, @NotNull DirectQuotaInfo info) {
		return new DirectQuotaInfoChange(period, moment, info);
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
		return o instanceof DirectQuotaInfoChange other && period.equals(other.period) && moment == other.moment
				&& info.equals(other.info);
	}

	@Override
	public int hashCode() {
		return Objects.hash(period, moment, info);
	}

	@Override
	public String toString() {
		return "DirectQuotaInfoChange[" + period + " " + moment + ": " + info + "]";
	}
}
