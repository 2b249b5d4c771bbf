/*
 * Wraps another data format context and forwards every getter to it, so the display context uses
 * the base's language, time zone, date and number conventions. Equality and hash follow the base,
 * and toString names only the language tag.
 */
package ln.base_data.locale;

import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ln.base_data.time.point.Date;

/**
 * The context in which data is shown to the user: the language and formatting conventions of a
 * data format context, used for display strings.
 */
public final class DisplayDataFormatContext implements DataFormatContext {

	@NotNull
	private final DataFormatContext base;

	public DisplayDataFormatContext(@NotNull DataFormatContext base) {
		// A null base fails here with a NullPointerException naming "base", not later inside a
		// forwarded getter.
		this.base = Objects.requireNonNull(base, "base");
	}

	@NotNull
	public DataFormatContext getBaseContext() {
		return base;
	}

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
		return base.getMonthNameStyle();
	}

	@Nullable
	@Override
	public String getDatePattern() {
		return base.getDatePattern();
	}

	@NotNull
	@Override
	public java.text.DecimalFormat getNumberFormat() {
		return base.getNumberFormat();
	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers of equal bases are equal, but a wrapper never equals its bare base, because
		// the other object must itself be a DisplayDataFormatContext.
		return o instanceof DisplayDataFormatContext && base.equals(((DisplayDataFormatContext) o).base);
	}

	@Override
	public int hashCode() {
		return base.hashCode();
	}

	@Override
	public String toString() {
		return "DisplayDataFormatContext[" + getLanguageTag() + "]";
	}
}
