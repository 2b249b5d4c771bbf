/*
 * Holds a list of dated subsequent-borrowing elements, with helpers to create a one-element
 * default and to trim a list to a date window. The getter returns the live list, so the fit helper
 * can run on it directly. saveToMap and restoreFromMap move the list through a map under a single
 * key.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

public class SubsequentBorrowingDataContainer implements Serializable {
    public static final String SB_SUBSEQUENT_BORROWING_ELEMENTS = "ssSubsequentBorrowingElements"; //$NON-NLS-1$

    public static SubsequentBorrowingDataContainer getDefaultContainer(final Date firstDay, int availableLoanAmount) {
        final SubsequentBorrowingDataContainer result = new SubsequentBorrowingDataContainer();
        result.addSubsequentBorrowingElement(DateAmountPercentElementContainer.getDefaultContainer(firstDay, availableLoanAmount));
        return result;
    }

    /**
     * Both bounds are inclusive: an element dated exactly on loanDisbursementDate or
     * creditLineExpiryDate stays. Elements outside the window are dropped, and none is moved or
     * changed.
     */
    public static boolean fitSubsequentBorrowingElementsToRange(final Date loanDisbursementDate, final Date creditLineExpiryDate, final List<DateAmountPercentElementContainer> subsequentBorrowingElements, int availableLoanAmount) {
        boolean changed = false;
        if (subsequentBorrowingElements.size() > 1) {
            Collections.sort(subsequentBorrowingElements);
        }
        // Iterator.remove is needed to drop elements during the walk without a
        // ConcurrentModificationException.
        for (final Iterator<DateAmountPercentElementContainer> iterator = subsequentBorrowingElements.iterator(); iterator.hasNext();) {
            final DateAmountPercentElementContainer sSSubsequentBorrowingElement = iterator.next();
            if (sSSubsequentBorrowingElement.getDay().isBefore(loanDisbursementDate) || sSSubsequentBorrowingElement.getDay().isAfter(creditLineExpiryDate)) {
                changed = true;
                iterator.remove();
            }
        }
        // A list that is empty on entry or after pruning gets one default element on the
        // disbursement date with availableLoanAmount, and this counts as a change.
        if (subsequentBorrowingElements.isEmpty()) {
            subsequentBorrowingElements.add(DateAmountPercentElementContainer.getDefaultContainer(loanDisbursementDate, availableLoanAmount));
            changed = true;
        }
        return changed;
    }

    private final List<DateAmountPercentElementContainer> subsequentBorrowingElements = new ArrayList<DateAmountPercentElementContainer>();

    public List<DateAmountPercentElementContainer> getSubsequentBorrowingElements() {
        return subsequentBorrowingElements;
    }

    public void addSubsequentBorrowingElement(final DateAmountPercentElementContainer subsequentBorrowingElement) {
        subsequentBorrowingElements.add(subsequentBorrowingElement);
    }

    void restoreFromMap(Map<String, Object> yuiDataMap) {
        subsequentBorrowingElements.clear();
        // A missing key leaves the list empty; elements are added as the same objects held in the
        // map.
        List<DateAmountPercentElementContainer> value = (List<DateAmountPercentElementContainer>) yuiDataMap.get(SB_SUBSEQUENT_BORROWING_ELEMENTS);
        if (value != null) {
            for (Iterator<DateAmountPercentElementContainer> it = value.iterator(); it.hasNext();) {
                addSubsequentBorrowingElement(it.next());
            }
        }
    }

    void saveToMap(Map<String, Object> yuiDataMap) {
        // A copy of the list is stored, so later adds or removes here do not reach the map.
        yuiDataMap.put(SB_SUBSEQUENT_BORROWING_ELEMENTS, new ArrayList<DateAmountPercentElementContainer>(subsequentBorrowingElements));
    }

}
