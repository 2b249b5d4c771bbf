package com.calnolio.lisa.widgets.field;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field for a day, typed and shown in the user's date format (Extras › Sprache und Formate; "dd.MM.yyyy" where the
 * display context has none; a two-digit year counts from 2000), within the bounds it is given.
 */
public class DayField extends LNFormattedTextField {

	/** The first day a day field accepts without other bounds. */
	public static final Date FIRST = Date.valueOf(1900, 1, 1);
	/** The last day a day field accepts without other bounds. */
	public static final Date LAST = Date.valueOf(2199, 12, 31);

	private Date minimum;
	private Date maximum;

	public DayField() {
		this(null, FIRST, LAST);
	}

	public DayField(@Nullable Date value) {
		this(value, FIRST, LAST);
	}

	/** @param minimum the first day accepted; @param maximum the last day accepted */
	public DayField(@Nullable Date value, @NotNull Date minimum, @NotNull Date maximum) {
		super();
		this.minimum = minimum;
		this.maximum = maximum;
		setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new DayFormatter()));
		setHorizontalAlignment(LEFT);
		setPreferredWidth(WIDTH_LARGE_NUMBER_FIELD - 30);
		// the day needs that width: a short form keeps it (e.g. a Spec's Status row beside its state)
		setMinimumSize(WIDTH_LARGE_NUMBER_FIELD - 30, getPreferredSize().height);
		setValue(value);
	}

	public void setBounds(@NotNull Date minimum, @NotNull Date maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	/** The day entered (committed, as the field's value); Date.NIL for none. */
	@NotNull
	public Date getDate() {
		return getValue() instanceof Date ? (Date) getValue() : Date.NIL;
	}

	public void setDayValue(@Nullable Date day) {
		setValue(day);
	}

	/** The pattern of the user's date format, as data is shown (e.g. "yyyy-MM-dd"); "dd.MM.yyyy" where the context has none. */
	@NotNull
	private static String pattern() {
		String pattern = DisplayDataFormatContextManager.getDisplayDataFormatContext().getDatePattern();
		return pattern != null ? pattern : "dd.MM.yyyy";
	}

	/**
	 * Reads a day in the order and with the separator of the user's date format, e.g. "d.M.yyyy" or "d.M.yy"; days
	 * outside the bounds are refused.
	 */
	private final class DayFormatter extends AbstractFormatter {

		@Override
		public Object stringToValue(String text) throws ParseException {
			String trimmed = text == null ? "" : text.trim();
			if (trimmed.isEmpty()) {
				return null;
			}
			try {
				String pattern = pattern();
				String[] fields = pattern.split("[^yMd]");
				String[] parts = trimmed.split(java.util.regex.Pattern.quote(pattern.replaceAll("[yMd]", "").substring(0, 1)));
				if (parts.length != 3 || fields.length != 3) {
					throw new ParseException("no day: " + trimmed, 0);
				}
				int year = 0;
				int month = 0;
				int dayOfMonth = 0;
				for (int i = 0; i < 3; i++) {
					int number = Integer.parseInt(parts[i]);
					if (fields[i].startsWith("y")) {
						year = parts[i].length() <= 2 ? number + 2000 : number;
					} else if (fields[i].startsWith("M")) {
						month = number;
					} else {
						dayOfMonth = number;
					}
				}
				Date day = Date.valueOf(LocalDate.of(year, month, dayOfMonth));
				if (day.toLocalDate().isBefore(minimum.toLocalDate()) || day.toLocalDate().isAfter(maximum.toLocalDate())) {
					throw new ParseException("day out of bounds: " + trimmed, 0);
				}
				return day;
			} catch (NumberFormatException | java.time.DateTimeException e) {
				throw new ParseException("no day: " + trimmed, 0);
			}
		}

		@Override
		public String valueToString(Object value) {
			return value instanceof Date && !((Date) value).isNIL() ? ((Date) value).toLocalDate().format(DateTimeFormatter.ofPattern(pattern())) : "";
		}
	}
}
