package ln.base_data.locale;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Language and formatting conventions used to show data values.
 */
public interface DataFormatContext {

	@NotNull
	LanguageTag getLanguageTag();

	/** The same as getLanguageTag(), under the name that data formatting callers use. */
	@NotNull
	default LanguageTag getLanguage() {
		return getLanguageTag();
	}

	@NotNull
	default Locale getLocale() {
		return getLanguageTag().toLocale();
	}

	@NotNull
	default TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	/**
	 * How dates are written in this context.
	 */
	@NotNull
	default Date.Format getDateFormat() {
		return Date.Format.LOCALE;
	}

	/** The pattern dates are written in (e.g. "yyyy-MM-dd"); null writes them in the language's medium form. */
	@Nullable
	default String getDatePattern() {
		return null;
	}

	/** A new format writing numbers as this context does: by default as its language does. */
	@NotNull
	default DecimalFormat getNumberFormat() {
		return (DecimalFormat) NumberFormat.getNumberInstance(getLocale());
	}

	/**
	 * This context, but writing dates in the given format.
	 */
	@NotNull
	default DataFormatContext with(@NotNull Date.Format dateFormat) {
		return with(dateFormat, getMonthNameStyle());
	}

	/** How month names are written in this context (the full name unless asked otherwise). */
	@NotNull
	default ln.base_data.time.point.MonthOfYear.NameStyle getMonthNameStyle() {
		return ln.base_data.time.point.MonthOfYear.NameStyle.FULL_NAME;
	}

	/**
	 * This context, but writing month names in the given style.
	 */
	@NotNull
	default DataFormatContext with(@NotNull ln.base_data.time.point.MonthOfYear.NameStyle monthNameStyle) {
		return with(getDateFormat(), monthNameStyle);
	}

	/** This context, but writing dates in the given format and month names in the given style. */
	@NotNull
	private DataFormatContext with(@NotNull Date.Format dateFormat, @NotNull ln.base_data.time.point.MonthOfYear.NameStyle monthNameStyle) {
		DataFormatContext base = this;
		return new DataFormatContext() {
			@NotNull
			@Override
			public LanguageTag getLanguageTag() {
				return base.getLanguageTag();
			}

			@NotNull
			@Override
			public Locale getLocale() {
				return base.getLocale();
			}

			@NotNull
			@Override
			public TimeZone getTimeZone() {
				return base.getTimeZone();
			}

			@NotNull
			@Override
			public Date.Format getDateFormat() {
				return dateFormat;
			}

			@NotNull
			@Override
			public ln.base_data.time.point.MonthOfYear.NameStyle getMonthNameStyle() {
				return monthNameStyle;
			}

			@Nullable
			@Override
			public String getDatePattern() {
				return base.getDatePattern();
			}

			@NotNull
			@Override
			public DecimalFormat getNumberFormat() {
				return base.getNumberFormat();
			}
		};
	}

	@NotNull
	static DataFormatContext of(@NotNull LanguageTag languageTag) {
		return () -> languageTag;
	}
}
