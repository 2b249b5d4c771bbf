/*
 * Package-private helpers that turn time-series create request data into calculation inputs. They
 * map TimeSeries kinds to integer working-days codes and PeriodView to PeriodAggregationType. They
 * check posting periods against the total time level month range, compute month offsets and
 * inclusive month counts, and build zero-padded value arrays. monthsSinceFirstMonth and toMonth
 * read that range from SummaRoot.current(), so their results depend on the current root's time
 * level model.
 */
package com.calnolio.summa.database.model.financial.rql.timeseries;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.WrongDateException;
import com.calnolio.lisa.widgets.PeriodAggregationType;
import com.calnolio.summa.database.model.PeriodView;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.TimeSeries;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.LongStream;
import java.util.stream.StreamSupport;

import ln.base_data.num.Decimal5;
import ln.base_data.time.financial.PostingPeriod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for {@link TimeSeriesRQLManager}.
 */
class TimeSeriesUtil {

    /**
     * Returns the fixed integer that TimeSeriesRQLManager hands to WorkingDaysCalculationType. A
     * null type and any kind not listed below both throw IllegalStateException.
     */
    static int getWorkingDaysCode(@Nullable TimeSeries type) {
        if (type == null) {
            throw new IllegalStateException("snh: TimeSeriesRQLManager.getIntFromTimeSeriesType(): Unknown type of TimeSeries!");
        }
        return switch (type) {
            case WORKING_DAYS_PER_COUNTRY_ENGLAND -> 500;
            case WORKING_DAYS_PER_COUNTRY_NETHERLANDS -> 400;
            case WORKING_DAYS_PER_COUNTRY_SWITZERLAND -> 300;
            case WORKING_DAYS_PER_COUNTRY_AUSTRIA -> 200;
            case WORKING_DAYS_PER_STATE_BADEN_WUERTTEMBERG -> 103;
            case WORKING_DAYS_PER_STATE_BAVARIA -> 104;
            case WORKING_DAYS_PER_STATE_BERLIN -> 101;
            case WORKING_DAYS_PER_STATE_BRANDENBURG -> 102;
            case WORKING_DAYS_PER_STATE_BREMEN -> 105;
            case WORKING_DAYS_PER_STATE_HAMBURG -> 107;
            case WORKING_DAYS_PER_STATE_HESSE -> 106;
            case WORKING_DAYS_PER_STATE_LOWER_SAXONY -> 110;
            case WORKING_DAYS_PER_STATE_MECKLENBURG_WESTERN_POMERANIA -> 108;
            case WORKING_DAYS_PER_STATE_NORTH_RHINE_WESTPHALIA -> 109;
            case WORKING_DAYS_PER_STATE_RHINELAND_PALATINATE -> 111;
            case WORKING_DAYS_PER_STATE_SAARLAND -> 114;
            case WORKING_DAYS_PER_STATE_SAXONY -> 115;
            case WORKING_DAYS_PER_STATE_SAXONY_ANHALT -> 112;
            case WORKING_DAYS_PER_STATE_SCHLESWIG_HOLSTEIN -> 113;
            case WORKING_DAYS_PER_STATE_THURINGIA -> 116;
            case WORKING_DAYS_PER_UNION_STANDARD -> 100;
            default -> throw new IllegalStateException("snh: TimeSeriesRQLManager.getIntFromTimeSeriesType(): Unknown type of TimeSeries!");
        };
    }

    /**
     * Consumes the iterator fully and stores each Decimal5 as its raw internalValue(), without
     * rescaling, after padding leading zeros. Example: padding 2 and values with internal longs 5
     * and 7 give [0, 0, 5, 7]. A null iterator throws IllegalArgumentException, and a negative
     * padding makes new long[] throw NegativeArraySizeException.
     */
    @NotNull
    static long[] readPaddedLongValues(@Nullable Iterator<Decimal5> itDec5, int padding) {
        if (itDec5 == null) {
            throw new IllegalArgumentException("TimeSeriesRQLManager.readMonthlyValues(): Iterator<Decimal5> itDec5 == null, could not read values!");
        }
        // The lambda adapts the single-use iterator into an Iterable so that a sequential stream
        // can be built from its spliterator.
        final long[] highPart = StreamSupport.stream(((Iterable<Decimal5>) () -> itDec5).spliterator(), false).mapToLong(e -> e.internalValue()).toArray();
        final long[] paddingPart = new long[padding];
        return LongStream.concat(Arrays.stream(paddingPart), Arrays.stream(highPart)).toArray();
    }

    /**
     * Returns the signed month offset from the first month of the total range. Example: with a
     * first month of Nov 2019, Feb 2021 gives 12*2 + (2-11) = 15. Months before the first month
     * give negative offsets.
     */
    static int monthsSinceFirstMonth(@NotNull Month month) {
        final Month totalFirstMonth = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange().getFirstMonth();
        return 12 * (month.getYear() - totalFirstMonth.getYear()) + (month.getMonthOfYear() - totalFirstMonth.getMonthOfYear());
    }

    /**
     * Builds a Month from the period's year and period-in-year. A WrongDateException from
     * MonthFactory becomes an IllegalArgumentException. A month outside the total time level range
     * also throws IllegalArgumentException, and its message shows both the range and the month.
     */
    @NotNull
    static Month toMonth(@NotNull PostingPeriod period) {
        MonthRange totalMonthRange = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
        final Month m;
        // normalize and check validity of PostingPeriods start/end
        try {
            m = MonthFactory.createMonth(period.getYear(), period.getPeriodInYear());
        } catch (WrongDateException e) {
            throw new IllegalArgumentException("CalculatedPosition with TimeSeries == MONTHLY_VALUES needs valid PostingPeriods 'periodFrom' and 'periodTo'!", e);
        }
        try {
            if (!totalMonthRange.contains(m)) {
                throw new IllegalArgumentException("TimeSeriesRQLManager: The PostingPeriods periodFrom/periodTo need to be inside the TotalTimeLevelMonthRange: " +
                        SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange() + ". One of these PostingPeriods has currently the value " +
                        m + "!");
            }
        } catch (WrongDateException e) {
            throw e;
        }
        return m;
    }

    /**
     * Counts months inclusively and does not compare the two periods. Example: 2021/3 to 2021/6
     * gives 0 + (6-3+1) = 4, and 2020/11 to 2021/2 gives 12 + (2-11+1) = 4. A periodTo before
     * periodFrom yields zero or a negative count.
     */
    static int monthCountBetween(@NotNull PostingPeriod periodFrom, @NotNull PostingPeriod periodTo) {
        int result = 12 * (periodTo.getYear() - periodFrom.getYear());
        result += periodTo.getPeriodInYear() - periodFrom.getPeriodInYear() + 1;
        return result;
    }

    /**
     * AGGREGATION maps to SUM, and the other two views map to the aggregation type of the same
     * name. A null view or any other view throws IllegalStateException.
     */
    @NotNull
    static PeriodAggregationType toAggregationType(@Nullable PeriodView periodView) {
        if (periodView == null) {
            throw new IllegalStateException("snh: TimeSeriesRQLManager.readPeriodAggregationTypeFromPeriodView(): Unknown type of PeriodView!");
        }
        return switch (periodView) {
            case LAST_VALUE -> PeriodAggregationType.LAST_VALUE;
            case AVERAGE -> PeriodAggregationType.AVERAGE;
            case AGGREGATION -> PeriodAggregationType.SUM;
            default -> throw new IllegalStateException("snh: TimeSeriesRQLManager.readPeriodAggregationTypeFromPeriodView(): Unknown type of PeriodView!");
        };
    }
}
