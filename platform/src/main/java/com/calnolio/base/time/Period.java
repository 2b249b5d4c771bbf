package com.calnolio.base.time;

/**
 * A period of time of a fixed kind (e.g. a month of a year); periods of the same kind are ordered
 * in time.
 *
 * @param <P> the kind of period
 */
public interface Period<P extends Period<P>> extends Comparable<P> {
}
