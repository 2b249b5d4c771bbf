package ln.base_data.locale;

import java.util.Locale;
import java.util.TimeZone;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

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

	/**
	 * This context, but writing dates in the given format.
	 */
	@NotNull
	default DataFormatContext with(@NotNull Date.Format dateFormat) {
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
				return base.getMonthNameStyle();
			}
		};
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
				return base.getDateFormat();
			}

			@NotNull
			@Override
			public ln.base_data.time.point.MonthOfYear.NameStyle getMonthNameStyle() {
				return monthNameStyle;
			}
		};
	}

	@NotNull
	static DataFormatContext of(@NotNull LanguageTag languageTag) {
		return () -> languageTag;
	}
}
