package ln.base_data.time;

import ln.base_data.Data;

/**
 * A value that marks a point in time or on the calendar: a date, a date with time or a time of
 * day.
 */
public interface TimeStampData<T extends TimeStampData<T>> extends Data<T> {
}
