package com.calnolio.healthcheck.plugins;

import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType;

import org.jetbrains.annotations.NotNull;

/**
 * A plugin whose data is generated repeatedly, at a fixed interval.
 */
public abstract class RepeatingHealthCheckPlugin<T> implements HealthCheckPlugin<T> {

	private final long interval;
	@NotNull
	private final IntervalType intervalType;

	protected RepeatingHealthCheckPlugin(long interval, @NotNull IntervalType intervalType) {
		this.interval = interval;
		this.intervalType = intervalType;
	}

	public long getInterval() {
		return interval;
	}

	@NotNull
	public IntervalType getIntervalType() {
		return intervalType;
	}

	public long getIntervalMillis() {
		return intervalType.toMillis(interval);
	}

	/**
	 * Milliseconds before the first run; by default one interval.
	 */
	public long getInitialDelay() {
		return getIntervalMillis();
	}
}
