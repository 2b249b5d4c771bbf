package com.calnolio.lisa.widgets.field;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import ln.base_data.time.point.TimeOfDay;

/**
 * A field for a time of day, typed as hours and minutes (and seconds, if asked for), e.g. "14:30".
 */
public class TimeOfDayField extends LNFormattedTextField {

	private final boolean withSeconds;

	/** @param withSeconds whether seconds are shown and typed too */
	public TimeOfDayField(boolean withSeconds) {
		super(new TimeFormatter(withSeconds));
		this.withSeconds = withSeconds;
		setPreferredWidth(withSeconds ? WIDTH_SMALL_NUMBER_FIELD : WIDTH_SMALL_TIME_FIELD);
		setValue(null);
	}

	public boolean isWithSeconds() {
		return withSeconds;
	}

	/** The time typed; null for none. */
	public TimeOfDay getTimeOfDay() {
		Object value = getCellEditorValue();
		return value instanceof TimeOfDay ? (TimeOfDay) value : null;
	}

	public void setTimeOfDay(TimeOfDay time) {
		setValue(time);
	}

	/** Reads "H:mm" or "H:mm:ss" (also "H" alone, for full hours). */
	private static final class TimeFormatter extends AbstractFormatter {

		private final DateTimeFormatter shown;

		TimeFormatter(boolean withSeconds) {
			this.shown = DateTimeFormatter.ofPattern(withSeconds ? "HH:mm:ss" : "HH:mm");
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			String trimmed = text == null ? "" : text.trim();
			if (trimmed.isEmpty()) {
				return null;
			}
			try {
				String[] parts = trimmed.split("[:.]");
				int hour = Integer.parseInt(parts[0]);
				int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
				int second = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
				return TimeOfDay.valueOf(LocalTime.of(hour, minute, second));
			} catch (NumberFormatException | java.time.DateTimeException e) {
				throw new ParseException("no time of day: " + trimmed, 0);
			}
		}

		@Override
		public String valueToString(Object value) {
			return value instanceof TimeOfDay && !((TimeOfDay) value).isNIL() ? ((TimeOfDay) value).toLocalTime().format(shown) : "";
		}
	}
}
