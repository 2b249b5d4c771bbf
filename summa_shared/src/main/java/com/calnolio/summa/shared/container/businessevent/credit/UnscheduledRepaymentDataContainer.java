/*
 * Holds a list of dated unscheduled-repayment elements, with helpers to create a one-element
 * default and to trim a list to the window from borrowing date to fixed-value end. The getter
 * returns the live list for in-place trimming. saveToMap and restoreFromMap carry the list through
 * a map under one key.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

public class UnscheduledRepaymentDataContainer implements Serializable {
    public static final String UR_UNSCHEDULED_AMORTIZATION_ELEMENTS = "urUnscheduledAmortizationElements"; //$NON-NLS-1$

    public static UnscheduledRepaymentDataContainer getDefaultContainer(final Date firstDay, int repaymentAmount) {
        final UnscheduledRepaymentDataContainer result = new UnscheduledRepaymentDataContainer();
        result.addUnscheduledAmortizationElement(DateAmountPercentElementContainer.getDefaultContainer(firstDay, repaymentAmount));
        return result;
    }

    /**
     * Elements dated exactly on borrowingDate or maxFixedValueDate are kept; only those strictly
     * outside are removed. For a window Mar 1 to Dec 31, elements on Feb 28, Mar 1 and next Jan 1
     * leave just Mar 1.
     */
    public static boolean fitUnscheduledRepaymentElementsToRange(final Date borrowingDate, final Date maxFixedValueDate, final List<DateAmountPercentElementContainer> repaymentElements, final int defaultRepaymentValue) {
        boolean changed = false;
        if (repaymentElements.size() > 1) {
            Collections.sort(repaymentElements);
        }
        for (final Iterator<DateAmountPercentElementContainer> iterator = repaymentElements.iterator(); iterator.hasNext();) {
            final DateAmountPercentElementContainer repaymentElement = iterator.next();
            if (repaymentElement.getDay().isBefore(borrowingDate) || repaymentElement.getDay().isAfter(maxFixedValueDate)) {
                changed = true;
                iterator.remove();
            }
        }
        // If nothing is left, one element on borrowingDate with defaultRepaymentValue is added and
        // reported as a change.
        if (repaymentElements.isEmpty()) {
            repaymentElements.add(DateAmountPercentElementContainer.getDefaultContainer(borrowingDate, defaultRepaymentValue));
            changed = true;
        }
        return changed;
    }

    private final List<DateAmountPercentElementContainer> unscheduledAmortizationElements = new ArrayList<DateAmountPercentElementContainer>();

    public List<DateAmountPercentElementContainer> getUnscheduledAmortizationElements() {
        return unscheduledAmortizationElements;
    }

    public void addUnscheduledAmortizationElement(final DateAmountPercentElementContainer unscheduledAmortizationElement) {
        unscheduledAmortizationElements.add(unscheduledAmortizationElement);
    }

    void restoreFromMap(Map<String, Object> yuiDataMap) {
        unscheduledAmortizationElements.clear();
        // A missing key leaves the list empty, and the elements in the map are added as the same
        // objects.
        List<DateAmountPercentElementContainer> value = (List<DateAmountPercentElementContainer>) yuiDataMap.get(UR_UNSCHEDULED_AMORTIZATION_ELEMENTS);
        if (value != null) {
            for (Iterator<DateAmountPercentElementContainer> it = value.iterator(); it.hasNext();) {
                addUnscheduledAmortizationElement(it.next());
            }
        }
    }

    void saveToMap(Map<String, Object> yuiDataMap) {
        // A copy of the list is stored, so later edits to this container's list leave the map
        // unchanged.
        yuiDataMap.put(UR_UNSCHEDULED_AMORTIZATION_ELEMENTS, new ArrayList<DateAmountPercentElementContainer>(unscheduledAmortizationElements));
    }

}
