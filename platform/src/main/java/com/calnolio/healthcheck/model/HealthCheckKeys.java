/*
 * Nests the health check setting keys in holder classes that can't be instantiated; the interval
 * unit enum maps each unit to a TimeUnit to convert a plugin's repeat amount.
 */
package com.calnolio.healthcheck.model;

import java.util.concurrent.TimeUnit;

/**
 * Keys of the health check settings.
 */
public final class HealthCheckKeys {

	private HealthCheckKeys() {
	}

	public static final class HealthCheckDPSection {

		private HealthCheckDPSection() {
		}

		public static final class Plugins {

			private Plugins() {
			}

			/**
			 * The unit of a plugin's repeat interval.
			 */
			public enum IntervalType {
				MINUTES(TimeUnit.MINUTES),
				HOURS(TimeUnit.HOURS),
				DAYS(TimeUnit.DAYS);

				private final TimeUnit unit;

				IntervalType(TimeUnit unit) {
					this.unit = unit;
				}

				/**
				 * Delegates to TimeUnit, so e.g. HOURS.toMillis(2) gives 7200000; on overflow the
				 * result saturates at Long.MAX_VALUE.
				 */
				public long toMillis(long amount) {
					return unit.toMillis(amount);
				}
			}
		}
	}
}
