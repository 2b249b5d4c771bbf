/*
 * Holds the running-rate settings of a credit business event: two mutable lists of rate and
 * interest elements, four scalar options, and static helpers that build defaults and reshape
 * element lists in place. The getters return the lists themselves, so the fit and switch helpers
 * can be run on a container's lists and edit it directly. New rate elements come from
 * createRateElement, which picks the annuity or installment variant from a type byte. saveToMap
 * and restoreFromMap write and read the same six keys, so a container can be round-tripped through
 * a map.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

public class RunningRateDataContainer implements Serializable {
    /**
     * Map keys used by both saveToMap and restoreFromMap; changing a value makes maps saved under
     * the old key fail to restore.
     */
    public static final String RR_RATE_ELEMENTS = "rrRateElements"; //$NON-NLS-1$
    public static final String RR_INTEREST_ELEMENTS = "rrInterestElements"; //$NON-NLS-1$
    public static final String RR_AMORTIZATION_VALIDATION = "rrAmortizationValidation"; //$NON-NLS-1$
    public static final String RR_VALUE_CALC_BASE = "rrValueCalcBase"; //$NON-NLS-1$
    public static final String RR_SHOW_INTEREST_COSTS_IN_EVERY_MONTH = "rrShowInterestCostsInEveryMonth"; //$NON-NLS-1$
    public static final String RR_ADD_INTEREST_TO_REMAINING_DEBT = "rrAddInterestToRemainingDebt"; //$NON-NLS-1$

    /**
     * Allowed values for valueCalculationBase; neither the constructor nor restoreFromMap checks
     * that a given byte is one of them.
     */
    public static final byte VALUE_CALCULATION_DAILY = 1;
    public static final byte VALUE_CALCULATION_MONTH_END = 2;
    public static final byte VALUE_CALCULATION_MONTH_BEGIN = 3;

    public static RunningRateDataContainer getDefaultContainer(final Month firstMonth, final byte rateElementType, final int nomInterestRate) {
        // Defaults are amortization validation 1, daily value calculation and both flags on, plus
        // one rate and one interest element for firstMonth. An unknown rateElementType throws
        // IllegalStateException from createRateElement.
        final RunningRateDataContainer result = new RunningRateDataContainer(1, VALUE_CALCULATION_DAILY, true, true);
        result.addRateElement(createRateElement(rateElementType, firstMonth, nomInterestRate));
        result.addInterestElement(InterestElementContainer.getDefaultContainer(firstMonth));
        return result;
    }

    public static boolean fitRateElementsToRange(final Month borrowingMonth, final Month maxFixedValueMonth,
            final List<RateElementContainer> rateElements, final byte rateElementType, int nomInterestRate) {
        boolean changed = false;
        // Lists of zero or one element skip pruning; a single element is only stretched or cut to
        // the range end below.
        if (rateElements.size() > 1) {
            Collections.sort(rateElements);
            boolean coveringElementKept = false;
            // Iterator.remove lets elements be dropped during the walk without a
            // ConcurrentModificationException. Example with range Mar to Dec, if sorting yields
            // end months Jan, Jun, next Feb, next Apr: Jan is dropped, Jun stays, next Feb is kept
            // as the covering element, next Apr is dropped, and next Feb is then set to Dec below.
            for (final Iterator<RateElementContainer> iterator = rateElements.iterator(); iterator.hasNext();) {
                final RateElementContainer rateElement = iterator.next();
                if (rateElement.getEndMonth().before(borrowingMonth)) {
                    changed = true;
                    iterator.remove();
                } else if (rateElement.getEndMonth().after(maxFixedValueMonth)) {
                    // The first element ending after the range end covers it and is kept.
                    if (coveringElementKept) {
                        changed = true;
                        iterator.remove();
                    } else {
                        coveringElementKept = true;
                    }
                }
            }
        }
        // Refilling an emptied list keeps the get below from failing; only on this path does
        // rateElementType matter, and an unknown value throws.
        if (rateElements.isEmpty()) {
            rateElements.add(createRateElement(rateElementType, maxFixedValueMonth, nomInterestRate));
        }
        // Afterwards the last element in sorted order ends exactly at maxFixedValueMonth.
        final RateElementContainer lastRateElement = rateElements.get(rateElements.size() - 1);
        if (!lastRateElement.getEndMonth().equals(maxFixedValueMonth)) {
            lastRateElement.setEndMonth(maxFixedValueMonth);
            changed = true;
        }
        return changed;
    }

    public static boolean fitInterestElementsToRange(final Month borrowingMonth, final Month maxFixedValueMonth,
            final List<InterestElementContainer> interestElements) {
        boolean changed = false;
        // Same pruning as fitRateElementsToRange, applied to interest elements; the refill below
        // needs no type byte.
        if (interestElements.size() > 1) {
            Collections.sort(interestElements);
            boolean coveringElementKept = false;
            for (final Iterator<InterestElementContainer> iterator = interestElements.iterator(); iterator.hasNext();) {
                final InterestElementContainer interestElement = iterator.next();
                if (interestElement.getEndMonth().before(borrowingMonth)) {
                    changed = true;
                    iterator.remove();
                } else if (interestElement.getEndMonth().after(maxFixedValueMonth)) {
                    // The first element ending after the range end covers it and is kept.
                    if (coveringElementKept) {
                        changed = true;
                        iterator.remove();
                    } else {
                        coveringElementKept = true;
                    }
                }
            }
        }
        if (interestElements.isEmpty()) {
            interestElements.add(InterestElementContainer.getDefaultContainer(maxFixedValueMonth));
        }
        final InterestElementContainer lastInterestElement = interestElements.get(interestElements.size() - 1);
        if (!lastInterestElement.getEndMonth().equals(maxFixedValueMonth)) {
            lastInterestElement.setEndMonth(maxFixedValueMonth);
            changed = true;
        }
        return changed;
    }

    /**
     * Switches the amortization type of the given rate elements.
     * 
     * @return <code>true</code> if the rate elements were changed.
     */
    public static boolean switchAmortizationType(final Month maxFixedValueMonth, final int nomInterestRate,
            final byte rateElementType, final List<RateElementContainer> rateElements) {
        // An empty list stays empty and is reported unchanged. Any other list, even one already of
        // the requested type, is replaced by a single new element and reported changed.
        if (rateElements.isEmpty()) {
            return false;
        }
        rateElements.clear();
        rateElements.add(createRateElement(rateElementType, maxFixedValueMonth, nomInterestRate));
        return true;
    }

    public static Date getDayOfRepayment(final Month month, final int day) {
        // Days at or past the month's length map to its last day, so day 31 in a 30-day month
        // gives the 30th. Otherwise day - 1 is passed to getDayAt, so day 15 reads index 14.
        if (day >= month.getDayCount()) {
            return LisaTimeUtil.toDate(month.getLastDay());
        }
        return LisaTimeUtil.toDate(month.getDayAt(day - 1));
    }

    // 0 = annuity credit, 1 = installment credit
    private static RateElementContainer createRateElement(final byte rateElementType, final Month maxFixedValueMonth,
            int nomInterestRate) {
        if (rateElementType == CreditBEDataContainer.ANNUITY_AMORTIZATION) {
            return AnnuityCreditRateElementContainer.getDefaultContainer(maxFixedValueMonth, nomInterestRate);
        } else if (rateElementType == CreditBEDataContainer.INSTALLMENT_AMORTIZATION) {
            return InstallmentCreditRateElementContainer.getDefaultContainer(maxFixedValueMonth, nomInterestRate);
        } else {
            throw new IllegalStateException("snh: unknown amortizationType: " + rateElementType);
        }
    }

    /**
     * Final lists that are only cleared and refilled, never replaced, so references handed out by
     * the getters stay valid.
     */
    private final List<RateElementContainer> rateElements = new ArrayList<RateElementContainer>();
    private final List<InterestElementContainer> interestElements = new ArrayList<InterestElementContainer>();
    private int amortizationValidation;
    private byte valueCalculationBase;
    private boolean showInterestCostsInEveryMonth;
    private boolean addInterestToRemainingDebt;

    /**
     * Only the four scalar options are set here; both lists start empty and are filled through
     * addRateElement and addInterestElement.
     */
    public RunningRateDataContainer(int amortizationValidation, byte valueCalculationBase, boolean showInterestCostsInEveryMonth,
            boolean addInterestToRemainingDebt) {
        this.amortizationValidation = amortizationValidation;
        this.valueCalculationBase = valueCalculationBase;
        this.showInterestCostsInEveryMonth = showInterestCostsInEveryMonth;
        this.addInterestToRemainingDebt = addInterestToRemainingDebt;
    }

    public List<RateElementContainer> getRateElements() {
        return rateElements;
    }

    public List<InterestElementContainer> getInterestElements() {
        return interestElements;
    }

    public int getAmortizationValidation() {
        return amortizationValidation;
    }

    public byte getValueCalculationBase() {
        return valueCalculationBase;
    }

    public boolean isShowInterestCostsInEveryMonth() {
        return showInterestCostsInEveryMonth;
    }

    public boolean isAddInterestToRemainingDebt() {
        return addInterestToRemainingDebt;
    }

    public void addRateElement(final RateElementContainer rateElement) {
        rateElements.add(rateElement);
    }

    public void addInterestElement(final InterestElementContainer interestElement) {
        interestElements.add(interestElement);
    }

    @SuppressWarnings("unchecked")
    void restoreFromMap(Map<String, Object> yuiDataMap) {
        // Each scalar key must be present with its boxed type (Boolean, Integer, Byte). A missing
        // key throws NullPointerException on unboxing and another type throws ClassCastException,
        // in both cases before the lists are touched.
        addInterestToRemainingDebt = ((Boolean) yuiDataMap.get(RR_ADD_INTEREST_TO_REMAINING_DEBT)).booleanValue();
        amortizationValidation = ((Integer) yuiDataMap.get(RR_AMORTIZATION_VALIDATION)).intValue();
        showInterestCostsInEveryMonth = ((Boolean) yuiDataMap.get(RR_SHOW_INTEREST_COSTS_IN_EVERY_MONTH)).booleanValue();
        valueCalculationBase = ((Byte) yuiDataMap.get(RR_VALUE_CALC_BASE)).byteValue();

        // Clearing first makes a restore replace the list rather than append to it; a missing list
        // key leaves the list empty. Elements are added as the same objects held in the map.
        interestElements.clear();
        List<InterestElementContainer> value = (List<InterestElementContainer>) yuiDataMap.get(RR_INTEREST_ELEMENTS);
        if (value != null) {
            for (Iterator<InterestElementContainer> it = value.iterator(); it.hasNext();) {
                addInterestElement(it.next());
            }
        }
        rateElements.clear();
        List<RateElementContainer> rateValue = (List<RateElementContainer>) yuiDataMap.get(RR_RATE_ELEMENTS);
        if (rateValue != null) {
            for (Iterator<RateElementContainer> it = rateValue.iterator(); it.hasNext();) {
                addRateElement(it.next());
            }
        }
    }

    /**
     * Lists go in as new ArrayList copies, so later adds or removes on this container leave the
     * saved map as it was, though the element objects are shared. The value base is boxed as Byte
     * because restoreFromMap casts it back to Byte.
     */
    void saveToMap(Map<String, Object> yuiDataMap) {
        yuiDataMap.put(RR_ADD_INTEREST_TO_REMAINING_DEBT, addInterestToRemainingDebt ? Boolean.TRUE : Boolean.FALSE);
        yuiDataMap.put(RR_AMORTIZATION_VALIDATION, Integer.valueOf(amortizationValidation));
        yuiDataMap.put(RR_INTEREST_ELEMENTS, new ArrayList<InterestElementContainer>(interestElements));
        yuiDataMap.put(RR_RATE_ELEMENTS, new ArrayList<RateElementContainer>(rateElements));
        yuiDataMap.put(RR_SHOW_INTEREST_COSTS_IN_EVERY_MONTH, showInterestCostsInEveryMonth ? Boolean.TRUE : Boolean.FALSE);
        yuiDataMap.put(RR_VALUE_CALC_BASE, Byte.valueOf(valueCalculationBase));
    }

}
