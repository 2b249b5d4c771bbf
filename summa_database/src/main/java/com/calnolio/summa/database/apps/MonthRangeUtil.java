/*
 * Converts month spans between three forms: the lisa.time MonthRange, the data-aspects
 * MonthInterval, and the persisted PersistentMonthRange. The persisted form is stored as XML that
 * always holds a MonthInterval, so encodeMonthRange and decodeMonthRange must stay symmetric.
 * toPersistentMonthRange and persistentToInterval are built from the two basic converters by going
 * through MonthRange.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.util.PersistentMonthRange;

import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Month;
import ln.base_encode.Encodings;

import org.jetbrains.annotations.NotNull;

final class MonthRangeUtil
{
	private MonthRangeUtil()
	{
		// Throws even when the constructor is reached by reflection, since the class offers only
		// static methods.
		throw new ShouldNeverHappenException("snh: don't call me");
	}

	/**
	 * convert to lisa.time range.
	 */
	@NotNull
	static MonthRange toMonthRange(final @NotNull MonthInterval interval)
	{
		// Copies year and month field by field, first for the start and then for the end, into
		// lisa.time months.
		return PeriodFactory.createMonthRange(
				com.calnolio.lisa.time.Month.create(interval.getStart().getYear(), interval.getStart().getMonth()),
				com.calnolio.lisa.time.Month.create(interval.getEnd().getYear(), interval.getEnd().getMonth()));
	}

	/**
	 * convert to dataDb aspects month interval implementation.
	 */
	@NotNull
	static MonthInterval toMonthInterval(final @NotNull MonthRange range)
	{
		// Mirrors toMonthRange: first and last month become the interval's start and end, using
		// year and month of year.
		return MonthInterval.valueOf(
				Month.valueOf(range.getFirstMonth().getYear(), range.getFirstMonth().getMonthOfYear()),
				Month.valueOf(range.getLastMonth().getYear(), range.getLastMonth().getMonthOfYear())
		);
	}

	/**
	 * encode to xml.
	 */
	@NotNull
	static String encodeMonthRange(final @NotNull PersistentMonthRange range)
	{
		// Both ends are converted through LisaTimeLegacyUtil before encoding, so the XML never
		// contains lisa.time types.
		return Encodings.encodeToXML(MonthInterval.valueOf
				(
				// xml data is based on data aspects months
				LisaTimeLegacyUtil.lisaMonthToDataMonth(range.getMonthRange().getFirstMonth()),
				LisaTimeLegacyUtil.lisaMonthToDataMonth(range.getMonthRange().getLastMonth())
				));
	}

	@NotNull
	static PersistentMonthRange decodeMonthRange(final @NotNull String xml)
	{
		// xml holds a month interval; an interval of a single month yields a single-month range
		final MonthInterval months = (MonthInterval) Encodings.decodeFromXML(xml);
		// The cast above throws ClassCastException if the XML decodes to anything other than a
		// MonthInterval.
		if (months.getStart().equals(months.getEnd()))
		{
			return new PersistentMonthRange(LisaTimeLegacyUtil.dataMonthToLisaMonth(months.getStart()));
		}
		else
		{
			// A multi-month interval is converted as a whole to a lisa.time range.
			return new PersistentMonthRange(LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(months));
		}
	}

	@NotNull
	static PersistentMonthRange toPersistentMonthRange(final @NotNull MonthInterval interval)
	{
		// Goes interval → MonthRange → PersistentMonthRange.
		return new PersistentMonthRange(toMonthRange(interval));
	}

	@NotNull
	static MonthInterval persistentToInterval(final @NotNull PersistentMonthRange range)
	{
		// Unwraps the stored MonthRange and reuses toMonthInterval.
		return MonthRangeUtil.toMonthInterval(range.getMonthRange());
	}

}
