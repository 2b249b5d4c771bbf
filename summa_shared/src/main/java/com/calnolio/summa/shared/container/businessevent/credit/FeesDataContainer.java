/*
 * Holds a credit's fee entries plus two switches: whether fees are added to the remaining debt and
 * whether interest costs show in every month. fillDataMap and updateFromDataMap move this state
 * through a string-keyed map under the F_ constants. fitFeesElementsToRange keeps a fee list
 * sorted, inside a date range and never empty.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

public class FeesDataContainer implements Serializable{
    /**
     * Both map methods use these key strings, so changing a value changes what updateFromDataMap
     * can find in maps filled earlier.
     */
    public static final String                      F_FEE_ELEMENTS                      = "fFeeElements";
    public static final String                      F_ADD_FEES_TO_REMAINING_DEBT        = "fAddFeesToRemainder"; 
    public static final String                      F_SHOW_INTEREST_COSTS_IN_EVERY_MONTH= "fExpenseVisualisation"; 

    private final List<DateAmountPercentElementContainer>   fFeeElements = new ArrayList<>();
    private boolean                                        fAddFeesToRemainingDebt;
    private boolean                                        fShowInterestCostsInEveryMonth;
    
    public static FeesDataContainer getDefaultContainer(Date startDate, int decimalDigits){
        FeesDataContainer feesContainer = new FeesDataContainer(false, true);
        feesContainer.addFeeElement(DateAmountPercentElementContainer.getDefaultContainer(startDate, decimalDigits));
        return feesContainer;
    }

    public static boolean fitFeesElementsToRange(Date start, Date end,
            List<DateAmountPercentElementContainer> feeElements, int decimalDigits) {
        // Example: entries before start, inside and after end are sorted, the two outer ones are
        // removed, and true is returned. Entries exactly on start or end are kept, since only
        // isBefore and isAfter remove. If every entry goes, a zero-amount entry on start is added.
        // Sorting alone does not count as a change.
        boolean changed = false;
        if (feeElements.size() > 1) {
            Collections.sort(feeElements);
        }
        Iterator<DateAmountPercentElementContainer> iterator = feeElements.iterator();
        while (iterator.hasNext()) {
            DateAmountPercentElementContainer next = iterator.next();
            if (next.getDay().isBefore(start) || next.getDay().isAfter(end)) {
                changed = true;
                iterator.remove();
            }
        }
        if (feeElements.isEmpty()) {
            feeElements.add(DateAmountPercentElementContainer.getDefaultContainer(start, decimalDigits));
            changed = true;
        }
        return changed;
    }
    
    public FeesDataContainer(boolean addFeesToRemainingDebt, boolean showInterestCostsInEveryMonth) {
        this.fAddFeesToRemainingDebt = addFeesToRemainingDebt;
        this.fShowInterestCostsInEveryMonth = showInterestCostsInEveryMonth;
    }

    
    public List<DateAmountPercentElementContainer> getFeeElements() {
        // Returns the live list, so callers that add or remove through it change this container
        // directly.
        return fFeeElements;
    }

    public boolean isAddFeesToRemainingDebt() {
        return fAddFeesToRemainingDebt;
    }

    public boolean getShowInterestCostsInEveryMonth() {
        return fShowInterestCostsInEveryMonth;
    }
    
    public void addFeeElement(DateAmountPercentElementContainer element) {
        this.fFeeElements.add(element);
    }
    
    
    void updateFromDataMap(Map<String, Object> map) {
        // The values are unboxed into primitives, so both flag keys must be present and non-null.
        this.fAddFeesToRemainingDebt        = (Boolean)map.get(F_ADD_FEES_TO_REMAINING_DEBT);
        this.fShowInterestCostsInEveryMonth = (Boolean)map.get(F_SHOW_INTEREST_COSTS_IN_EVERY_MONTH);

        // The current entries are replaced, not merged, and a missing element list leaves the
        // container empty.
        fFeeElements.clear();
        List feeElements = (List) map.get(F_FEE_ELEMENTS);
        if(feeElements != null){
            for (Object element : feeElements) {
                addFeeElement((DateAmountPercentElementContainer) element);
            }
        }
    }
    
    
    void fillDataMap(Map<String, Object> map) {
        map.put(F_ADD_FEES_TO_REMAINING_DEBT, fAddFeesToRemainingDebt?Boolean.TRUE:Boolean.FALSE);
        // The list is copied so that later changes to fFeeElements do not alter the map, though
        // the element objects themselves are shared.
        map.put(F_FEE_ELEMENTS, new ArrayList<>(fFeeElements));
        map.put(F_SHOW_INTEREST_COSTS_IN_EVERY_MONTH, fShowInterestCostsInEveryMonth?Boolean.TRUE:Boolean.FALSE);
    }
}
