/*
 * Computes payment dates for a list of partial payment items under one base period mode, year and
 * month range, caching the results per date. calcPaymentDay finds or creates a Data entry for the
 * date. Data first moves the date to a period start: the date itself for the current month,
 * otherwise the first day of its year, quarter, trimester or semester clipped to the month range.
 * Payment date n is then derived from item n's relative date, taking the last day of the month
 * that date falls in. Dates for one entry are computed lazily in index order.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

public class PaymentConfigCache {
    private final BasePeriodMode mode;
    private final int year;
    private final List<PartialPaymentItem> partialPaymentItems;
    private final MonthRange monthRange;
    /**
     * Keyed by the date as passed in, not by the normalized period start, so two dates in the same
     * quarter get separate entries with equal results.
     */
    private final Map<Date, Data> dataCache = new HashMap<>();

    public PaymentConfigCache(final BasePeriodMode mode,
                              final int year,
                              final List<PartialPaymentItem> partialPaymentItems,
                              final MonthRange monthRange) {
        this.mode = mode;
        this.year = year;
        this.partialPaymentItems = partialPaymentItems;
        this.monthRange = monthRange;
    }

    public List<PartialPaymentItem> getPartialPaymentItemList() {
        return partialPaymentItems;
    }

    public Date calcPaymentDay(final Date forDate,
                               final int periodDifference) {
        // periodDifference selects the partial payment item. Calls for one date must ask for 0, 1,
        // 2 and so on in turn; see paymentDateAt.
        return dataFor(forDate).paymentDateAt(periodDifference);
    }

    private Data dataFor(final Date periodDate) {
        Data ret = dataCache.get(periodDate);
        if (ret == null) {
            ret = new Data(mode, year, periodDate, partialPaymentItems, monthRange);
            dataCache.put(periodDate, ret);
        }
        return ret;
    }

    // Caches the payment dates calculated for one period date
    private static class Data {
        private final BasePeriodMode mode;
        private final List<PartialPaymentItem> partialPaymentItems;
        private final DeviantYear deviantYear;
        private final Date periodDate;
        private final List<Date> calculatedDates = new ArrayList<>();

        private Data(BasePeriodMode mode,
                     int year,
                     Date periodDate,
                     List<PartialPaymentItem> partialPaymentItems,
                     MonthRange monthRange) {
            this.mode = mode;
            this.partialPaymentItems = partialPaymentItems;
            // Financial modes use the deviant year for the given year, and all other modes use the
            // calendar year.
            this.deviantYear = mode.isFinancialYear() ? DeviantYear.getDeviantYear(year) : DeviantYear.calendarYear;

            // Current-month mode keeps the date as given and does not apply the month range.
            if (mode == BasePeriodMode.CURRENTMONTH) {
                this.periodDate = periodDate;
            } else if (mode == BasePeriodMode.CALENDARYEAR || mode == BasePeriodMode.FINANCIALYEAR) {
                // The year containing the date is intersected with monthRange, and the first day
                // of the result becomes the period start. The quarter, trimester and semester
                // branches below work the same way: for example, 15 August in calendar-quarter
                // mode lies in July to September, giving 1 July when the range covers July.
                this.periodDate = LisaTimeUtil.toDate(LisaTimeUtil.dateToLisaDay(periodDate).toYear(deviantYear).getInterSection(monthRange).getFirstDay());
            } else if (mode == BasePeriodMode.CALENDAR_QUARTER || mode == BasePeriodMode.FINANCIAL_QUARTER) {
                this.periodDate = LisaTimeUtil.toDate(LisaTimeUtil.dateToLisaDay(periodDate).toQuarter(deviantYear).getInterSection(monthRange).getFirstDay());
            } else if (mode == BasePeriodMode.CALENDAR_TRIMESTER || mode == BasePeriodMode.FINANCIAL_TRIMESTER) {
                this.periodDate = LisaTimeUtil.toDate(LisaTimeUtil.dateToLisaDay(periodDate).toTrimester(deviantYear).getInterSection(monthRange).getFirstDay());
            } else if (mode == BasePeriodMode.CALENDAR_SEMESTER || mode == BasePeriodMode.FINANCIAL_SEMESTER) {
                this.periodDate = LisaTimeUtil.toDate(LisaTimeUtil.dateToLisaDay(periodDate).toSemester(deviantYear).getInterSection(monthRange).getFirstDay());
            } else throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        private Date paymentDateAt(final int periodDifference) {
            // Only the next missing index is computed. With two dates cached, 2 adds one date and
            // 1 returns a cached one, while 3 adds nothing and get throws
            // IndexOutOfBoundsException.
            if (calculatedDates.size() == periodDifference) {
                // periodDifference must also be below the number of items, or get throws.
                final PartialPaymentItem partialPaymentItem = partialPaymentItems.get(periodDifference);
                // The relative date is applied to the period start in the deviant year, and the
                // payment date is the last day of the month it lands in.
                final Date d = LisaTimeUtil.toDate(partialPaymentItem.getRelativeDate(mode).calcRelativeDay(LisaTimeUtil.dateToLisaDay(periodDate),
                        deviantYear).toMonth().getLastDay());
                calculatedDates.add(d);
            }
            return calculatedDates.get(periodDifference);
        }
    }
}
