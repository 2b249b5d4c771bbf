package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.time.Month;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field for a month, typed as "MM.yyyy" (a two-digit year counts from 2000), within the bounds it is given. Its value
 * is a {@link Month}.
 */
public class MonthField extends LNFormattedTextField {

	private Month minimum;
	private Month maximum;
	private final boolean emptyAllowed;

	/**
	 * A field that may be left empty.
	 *
	 * @param minimum the first month accepted
	 * @param maximum the last month accepted
	 */
	public MonthField(@Nullable Month value, @NotNull Month minimum, @NotNull Month maximum) {
		this(value, minimum, maximum, true);
	}

	/**
	 * @param emptyAllowed whether the field may be left empty; if not, clearing it restores the former month
	 */
	public MonthField(@Nullable Month value, @NotNull Month minimum, @NotNull Month maximum, boolean emptyAllowed) {
		super();
		this.minimum = minimum;
		this.maximum = maximum;
		this.emptyAllowed = emptyAllowed;
		setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new MonthFormatter()));
		setHorizontalAlignment(LEFT);
		setPreferredWidth(WIDTH_SMALL_NUMBER_FIELD + 10);
		setValue(value);
	}

	/** The months accepted from now on. */
	public void setMaxMonthRange(@NotNull Month minimum, @NotNull Month maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	/** The month entered, the text typed so far committed; null for none. */
	@Nullable
	public Month getMonthValue() {
		Object value = getCellEditorValue();
		return value instanceof Month ? (Month) value : null;
	}

	public void setMonthValue(@Nullable Month month) {
		setValue(month);
	}

	/** Reads "M.yyyy" or "M.yy"; months outside the bounds are refused. */
	private final class MonthFormatter extends AbstractFormatter {

		@Override
		public Object stringToValue(String text) throws ParseException {
			String trimmed = text == null ? "" : text.trim();
			if (trimmed.isEmpty()) {
				if (emptyAllowed) {
					return null;
				}
				throw new ParseException("a month is required", 0);
			}
			String[] parts = trimmed.split("[./]");
			if (parts.length != 2) {
				throw new ParseException("no month: " + trimmed, 0);
			}
			int monthOfYear;
			int year;
			try {
				monthOfYear = Integer.parseInt(parts[0].trim());
				year = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
				throw new ParseException("no month: " + trimmed, 0);
			}
			if (parts[1].trim().length() <= 2) {
				year += 2000;
			}
			if (monthOfYear < 1 || monthOfYear > 12) {
				throw new ParseException("no month: " + trimmed, 0);
			}
			Month month = Month.create(year, monthOfYear);
			if (month.compareTo(minimum) < 0 || month.compareTo(maximum) > 0) {
				throw new ParseException(trimmed + " is outside " + minimum + ".." + maximum, 0);
			}
			return month;
		}

		@Override
		public String valueToString(Object value) {
			if (!(value instanceof Month)) {
				return "";
			}
			Month month = (Month) value;
			return String.format("%02d.%04d", month.getMonthOfYear(), month.getYear());
		}
	}
}
