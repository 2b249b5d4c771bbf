/*
 * Holds the commitment interest settings of a credit: a start day and an end day, three flags, a
 * base amount and an ordered list of interest rate and payment elements. The flags control
 * stopping before borrowing, basing the value on the starting credit amount, and showing costs in
 * every month. getDefaultContainer builds an instance with one element, and
 * fitInterestPaymentElementsToRange trims a caller's element list to a month range. saveToMap and
 * restoreFromMap move every field through a string-keyed map using the CI_ constants.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public class CommitmentInterestDataContainer implements Serializable {
    /**
     * These are the keys under which saveToMap writes each field and restoreFromMap reads it back;
     * changing a value breaks reading maps that were written with the old one.
     */
    public static final String CI_START_DAY = "ciStartDay";
    public static final String CI_END_DAY = "ciEndDay";
    public static final String CI_UNTIL_DAY_BEFORE_BORROWING = "ciUntilDayBeforeBorrowing";
    public static final String CI_INTEREST_PAYMENT_ELEMENTS = "ciInterestPaymentElements";
    public static final String CI_VALUE_CALC_BASE_AMOUNT = "ciValueCalcBaseAmount";
    public static final String CI_IS_STARTING_CREDIT_AMOUNT = "ciStartingCreditAmount";
    public static final String CI_SHOW_INTEREST_COSTS_IN_EVERY_MONTH = "ciShowInterestCostsInEveryMonth";

    private Date startDay;
    private Date endDay;
    private boolean untilDayBeforeBorrowing;
    /**
     * Final and empty after construction. Only getDefaultContainer,
     * addInterestRateAndPaymentElementContainer and restoreFromMap put elements in, and the getter
     * hands out this same list.
     */
    private final List<InterestRateAndPaymentElementContainer> interestPaymentElements = new ArrayList<>();
    private FormattedNumber valueCalculationBaseAmount;
    private boolean startingCreditAmount;
    private boolean showInterestCostsInEveryMonth;

    /**
     * create default container with an initial day one day before the interest start date.
     */
    public static CommitmentInterestDataContainer getDefaultContainer(int digitcount, Date interestStartDate) {
        // Start day and end day are both set to this one day, so the default covers a single day.
        // The first element is built for the month that contains this day; for an interest start
        // on the first of a month, that is the previous month.
        final Date initialDay = (Date) interestStartDate.add(Days.valueOf(-1));
        CommitmentInterestDataContainer retval = new CommitmentInterestDataContainer(initialDay, initialDay, true, new FormattedNumber(0L, digitcount, true), false, false);
        InterestRateAndPaymentElementContainer firstIE = InterestRateAndPaymentElementContainer.getDefaultContainer(Month.create(initialDay.getYear(), initialDay.getMonth()));
        retval.addInterestRateAndPaymentElementContainer(firstIE);
        return retval;
    }

    /**
     * Works on the caller's list in place and returns true if anything was removed or changed. If
     * the removals empty the list, a default element is inserted, so the list is never left empty.
     */
    public static boolean fitInterestPaymentElementsToRange(Month monthRangeStart,
                                                            Month monthRangeEnd,
                                                            List<InterestRateAndPaymentElementContainer> interestRateAndPaymentElementContainers) {
        boolean changed = false;

        // With zero or one element nothing is removed; the list is only padded or has its last end
        // month adjusted below.
        if (interestRateAndPaymentElementContainers.size() > 1) {
            // Sorting uses the elements' own natural order and reorders the caller's list even
            // when nothing is removed, though sorting alone does not set changed. The loop below
            // relies on this order, so the first element ending after the range end is the one
            // kept.
            Collections.sort(interestRateAndPaymentElementContainers);
            final Iterator<InterestRateAndPaymentElementContainer> iter = interestRateAndPaymentElementContainers.iterator();
            boolean coveringElementKept = false;
            while (iter.hasNext()) {
                final InterestRateAndPaymentElementContainer container = iter.next();
                // Elements ending exactly at the range start or range end are neither before nor
                // after, so they stay. Example for a range of Mar to Jun, with elements that end
                // in Jan, Apr, Aug and Oct after sorting: Jan is removed, Apr stays, Aug is kept
                // as the covering element and Oct is removed. Afterwards Aug's end month is set to
                // Jun.
                if (container.getEndMonth().before(monthRangeStart)) {
                    changed = true;
                    iter.remove();
                } else if (container.getEndMonth().after(monthRangeEnd)) {
                    // The first element ending after the range end covers it and is kept.
                    if (coveringElementKept) {
                        changed = true;
                        iter.remove();
                    } else {
                        coveringElementKept = true;
                    }
                }
            }
        }
        if (interestRateAndPaymentElementContainers.isEmpty()) {
            // Reached when every element ended before the range start, or when the caller passed
            // an empty list; the default element is created for the range end.
            interestRateAndPaymentElementContainers.add(InterestRateAndPaymentElementContainer.getDefaultContainer(monthRangeEnd));
        }

        // enhance last interest/payment element if the end date differ
        final InterestRateAndPaymentElementContainer lastElement = interestRateAndPaymentElementContainers.get(interestRateAndPaymentElementContainers.size() - 1);
        if (!lastElement.getEndMonth().equals(monthRangeEnd)) {
            // The last element is changed in place, so the new end month is visible through any
            // other reference to that element.
            lastElement.setEndMonth(monthRangeEnd);
            changed = true;
        }

        return changed;
    }

    /**
     * @param startDay                        start date of the interest calculation
     * @param endDay                          end date of the interest calculation
     * @param untilDayBeforeBorrowing         <code>true</code> if the interest calculation should stop the day before borrowing is starting, otherwise
     *                                        <code>false</code> (commitment interest is calculated for the days with debt == 0
     * @param valueCalculationBaseAmount      the amount base for the interest calculation value
     * @param startingCreditAmount            <code>true</code> if the interest calculation value should depend on the starting credit amount
     * @param showInterestCostsInEveryMonth   <code>true</code> if interest costs should be calculated/booked even if the amount is 0 for every month,
     *                                        otherwise <code>false</code>
     */
    public CommitmentInterestDataContainer(@NotNull Date startDay,
                                           @NotNull Date endDay,
                                           boolean untilDayBeforeBorrowing,
                                           FormattedNumber valueCalculationBaseAmount,
                                           boolean startingCreditAmount,
                                           boolean showInterestCostsInEveryMonth) {
        this.startDay = startDay;
        this.endDay = endDay;
        this.untilDayBeforeBorrowing = untilDayBeforeBorrowing;
        this.valueCalculationBaseAmount = valueCalculationBaseAmount;
        this.startingCreditAmount = startingCreditAmount;
        this.showInterestCostsInEveryMonth = showInterestCostsInEveryMonth;
    }

    @NotNull
    public Date getStartDay() {
        return startDay;
    }

    @NotNull
    public Date getEndDay() {
        return endDay;
    }

    public boolean isUntilDayBeforeBorrowing() {
        return untilDayBeforeBorrowing;
    }

    /**
     * Returns the live list, not a copy, so callers can change it in place, for example through
     * fitInterestPaymentElementsToRange.
     */
    public List<InterestRateAndPaymentElementContainer> getInterestPaymentElements() {
        return interestPaymentElements;
    }

    public FormattedNumber getValueCalculationBaseAmount() {
        return valueCalculationBaseAmount;
    }

    public boolean isStartingCreditAmount() {
        return startingCreditAmount;
    }

    public boolean isShowInterestCostsInEveryMonth() {
        return showInterestCostsInEveryMonth;
    }

    public void addInterestRateAndPaymentElementContainer(InterestRateAndPaymentElementContainer interestRateAndPaymentElementContainer) {
        interestPaymentElements.add(interestRateAndPaymentElementContainer);
    }

    void restoreFromMap(Map<String, Object> persistentDataMap) {
        startDay = (Date) persistentDataMap.get(CI_START_DAY);
        endDay = (Date) persistentDataMap.get(CI_END_DAY);
        // The three Boolean casts are unboxed, so the map must hold non-null values under these
        // keys, as saveToMap writes them. A missing key throws a NullPointerException.
        showInterestCostsInEveryMonth = (Boolean) persistentDataMap.get(CI_SHOW_INTEREST_COSTS_IN_EVERY_MONTH);
        startingCreditAmount = (Boolean) persistentDataMap.get(CI_IS_STARTING_CREDIT_AMOUNT);
        untilDayBeforeBorrowing = (Boolean) persistentDataMap.get(CI_UNTIL_DAY_BEFORE_BORROWING);
        valueCalculationBaseAmount = (FormattedNumber) persistentDataMap.get(CI_VALUE_CALC_BASE_AMOUNT);

        // Existing elements are dropped first. A missing element list leaves the container with no
        // elements at all, not with a default element.
        interestPaymentElements.clear();
        List<InterestRateAndPaymentElementContainer> commitmentInterestElements =
                (List<InterestRateAndPaymentElementContainer>) persistentDataMap.get(CI_INTEREST_PAYMENT_ELEMENTS);
        if (commitmentInterestElements != null) {
            for (InterestRateAndPaymentElementContainer commitmentInterestElement : commitmentInterestElements) {
                addInterestRateAndPaymentElementContainer(commitmentInterestElement);
            }
        }
    }

    void saveToMap(Map<String, Object> persistentDataMap) {
        persistentDataMap.put(CI_END_DAY, endDay);
        // Stores a copy of the list, so later additions to this container do not change the saved
        // list; the element objects themselves are shared.
        persistentDataMap.put(CI_INTEREST_PAYMENT_ELEMENTS, new ArrayList<>(interestPaymentElements));
        persistentDataMap.put(CI_SHOW_INTEREST_COSTS_IN_EVERY_MONTH, showInterestCostsInEveryMonth);
        persistentDataMap.put(CI_START_DAY, startDay);
        persistentDataMap.put(CI_IS_STARTING_CREDIT_AMOUNT, startingCreditAmount);
        persistentDataMap.put(CI_UNTIL_DAY_BEFORE_BORROWING, untilDayBeforeBorrowing);
        persistentDataMap.put(CI_VALUE_CALC_BASE_AMOUNT, valueCalculationBaseAmount);
    }
}
