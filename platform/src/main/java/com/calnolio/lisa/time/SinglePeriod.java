package com.calnolio.lisa.time;

/**
 * A period that is one unit of its periodicity (a day, a month, a year), not a range.
 */
public interface SinglePeriod extends Period {
}
