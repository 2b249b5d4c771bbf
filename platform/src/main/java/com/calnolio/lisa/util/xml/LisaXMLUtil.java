package com.calnolio.lisa.util.xml;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes icons and periods as XML attributes. Periods are written in their persistent
 * form (see Period.makePersistent).
 */
public final class LisaXMLUtil {

	private LisaXMLUtil() {
	}

	/** The icon ID in the attribute, 0 (no icon) where the attribute is missing. */
	public static int getIconID(@NotNull LNElement element, @NotNull String attributeName) {
		return XMLUtil.getInteger(element, attributeName, 0);
	}

	@Nullable
	public static String toString(@Nullable Period period) {
		return period == null ? null : period.makePersistent();
	}

	/** The period in the attribute, null where the attribute is missing or empty. */
	@Nullable
	public static Period getPeriod(@NotNull LNElement element, @NotNull String attributeName) {
		String value = XMLUtil.getStringOrNull(element, attributeName);
		return value == null || value.isEmpty() ? null : PeriodFactory.createPeriod(value);
	}

	@Nullable
	public static MonthRange getMonthRange(@NotNull LNElement element, @NotNull String attributeName) {
		Period period = getPeriod(element, attributeName);
		if (period == null || period instanceof MonthRange) {
			return (MonthRange) period;
		}
		if (period instanceof Month) {
			return new MonthRange((Month) period, (Month) period);
		}
		throw new IllegalArgumentException("no month range in " + attributeName + ": " + period);
	}

	/**
	 * The month in the attribute, in its persistent form ("M202403") or as a persistent month
	 * number (202403); null where the attribute is missing or empty.
	 */
	@Nullable
	public static Month getMonth(@NotNull LNElement element, @NotNull String attributeName) {
		String value = XMLUtil.getStringOrNull(element, attributeName);
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (Character.isDigit(value.charAt(0))) {
			return MonthFactory.createMonth(Integer.parseInt(value));
		}
		Period period = PeriodFactory.createPeriod(value);
		if (!(period instanceof Month)) {
			throw new IllegalArgumentException("no month in " + attributeName + ": " + value);
		}
		return (Month) period;
	}
}
