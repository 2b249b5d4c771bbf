package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.time.MonthOfRelativePeriodicity;
import com.calnolio.lisa.time.MonthOfRelativePeriodicityFactory;
import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a {@link RelativeDate}, edited as text in the form its formatter reads.
 */
public class RelativeDateField extends JFormattedTextField implements com.calnolio.lisa.widgets.table.LNCellEditor {

	/** Turns the edited text into a relative date and back. */
	public abstract static class RelativeFormatter {

		/** @throws ParseException if the text is no value of this formatter */
		protected abstract Object editStringToValue(String editString) throws ParseException;

		protected abstract String valueToEditString(Object value);
	}

	/** A month offset, edited as a whole number within the given bounds. */
	public static class RelativeMonthFormatter extends RelativeFormatter {

		private final int minOffset;
		private final int maxOffset;

		public RelativeMonthFormatter(int minOffset, int maxOffset) {
			this.minOffset = minOffset;
			this.maxOffset = maxOffset;
		}

		@Override
		protected Object editStringToValue(String editString) throws ParseException {
			int offset;
			try {
				offset = Integer.parseInt(editString.trim());
			} catch (NumberFormatException e) {
				throw new ParseException("not a number: " + editString, 0);
			}
			if (offset < minOffset || offset > maxOffset) {
				throw new ParseException("offset out of range: " + offset, 0);
			}
			return new RelativeMonth(offset);
		}

		@Override
		protected String valueToEditString(Object value) {
			return String.valueOf(((RelativeDate) value).getOffsetMonthes());
		}
	}

	/** A month of a relative period, edited as "periodOffset/monthOfPeriod", e.g. "-1/2". */
	private static final class MonthOfRelativePeriodicityFormatter extends RelativeFormatter {

		private final byte type;

		MonthOfRelativePeriodicityFormatter(byte type) {
			this.type = type;
		}

		@Override
		protected Object editStringToValue(String editString) throws ParseException {
			String[] parts = editString.trim().split("/");
			if (parts.length != 2) {
				throw new ParseException("expected periodOffset/monthOfPeriod: " + editString, 0);
			}
			try {
				return MonthOfRelativePeriodicityFactory.create(type, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
			} catch (IllegalArgumentException e) {
				throw new ParseException("no month of a period: " + editString, 0);
			}
		}

		@Override
		protected String valueToEditString(Object value) {
			// A relative month of another base (shown until the field gets this base's own value) has no text here.
			if (!(value instanceof MonthOfRelativePeriodicity)) {
				return "";
			}
			MonthOfRelativePeriodicity month = (MonthOfRelativePeriodicity) value;
			return month.getPeriodOffset() + "/" + month.getMonthOfPeriod();
		}
	}

	/** ten years back to ten years ahead */
	public static final RelativeFormatter RELATIVE_MONTH = new RelativeMonthFormatter(-120, 120);
	public static final RelativeFormatter MONTH_OF_RELATIVE_CALENDAR_QUARTER = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.CALENDAR_QUARTER);
	public static final RelativeFormatter MONTH_OF_RELATIVE_FINACIAL_QUARTER = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.FINANCIAL_QUARTER);
	public static final RelativeFormatter MONTH_OF_RELATIVE_CALENDAR_TRIMESTER = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.CALENDAR_TRIMESTER);
	public static final RelativeFormatter MONTH_OF_RELATIVE_FINACIAL_TRIMESTER = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.FINANCIAL_TRIMESTER);
	public static final RelativeFormatter MONTH_OF_RELATIVE_CALENDAR_SEMESTER = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.CALENDAR_SEMESTER);
	public static final RelativeFormatter MONTH_OF_RELATIVE_FINACIAL_SEMESTER = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.FINANCIAL_SEMESTER);
	public static final RelativeFormatter MONTH_OF_RELATIVE_CALENDAR_YEAR = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.CALENDAR_YEAR);
	public static final RelativeFormatter MONTH_OF_RELATIVE_FINACIAL_YEAR = new MonthOfRelativePeriodicityFormatter(MonthOfRelativePeriodicityFactory.FINANCIAL_YEAR);

	private boolean usable = true;

	public RelativeDateField(@NotNull RelativeFormatter formatter) {
		super(toSwingFormatter(formatter));
	}

	private static AbstractFormatter toSwingFormatter(@NotNull RelativeFormatter formatter) {
		return new AbstractFormatter() {
			@Override
			public Object stringToValue(String text) throws ParseException {
				return text == null || text.trim().isEmpty() ? null : formatter.editStringToValue(text);
			}

			@Override
			public String valueToString(Object value) {
				return value == null ? "" : formatter.valueToEditString(value);
			}
		};
	}

	/** Reads and shows the text as the formatter does (e.g. another kind of period). */
	public void setFormatter(@NotNull RelativeFormatter formatter) {
		Object value = getValue();
		setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(toSwingFormatter(formatter)));
		setValue(value);
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	@Override
	public javax.swing.JComponent getEditorComponent(Object initialContent) {
		setValue(initialContent);
		return this;
	}

	/** The relative date of the text, or the last valid one where the text cannot be read. */
	@Override
	public Object getCellEditorValue() {
		try {
			commitEdit();
		} catch (ParseException e) {
			// the value stays the last valid one
		}
		return getValue();
	}
}
