/*
 * Memoizes two lookups that enhancers repeat for many updates: which valuation level groups
 * contain a given delta, and each transaction group's non-query transaction types in booking
 * order. The set of all valuation level groups is read once in the constructor, so an instance
 * reflects the model as of its creation. Both results are computed on first request and kept for
 * the instance's lifetime.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimensionsCache {

    /**
     * Snapshot taken at construction; groups added to the model later are not seen by this
     * instance.
     */
    private final Set<ValuationLevelGroup> valuationLevelGroups;
    private final Map<ValuationLevelDelta, Set<ValuationLevelGroup>> valuationLevelGroupsByDelta = new HashMap<>();
    private final Map<TransactionGroup, List<TransactionType>> transactionTypesByGroup = new HashMap<>();

    DimensionsCache() {
        valuationLevelGroups = SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups();
    }

    /**
     * Scans every group once per delta and caches the result. An empty set is cached as well, so a
     * delta that belongs to no group is not scanned again.
     */
    public Set<ValuationLevelGroup> getValuationLevelGroupsFor(ValuationLevelDelta delta) {
        Set<ValuationLevelGroup> groups = valuationLevelGroupsByDelta.get(delta);
        if (groups == null) {
            groups = new HashSet<>();
            for (ValuationLevelGroup valuationLevelGroup : valuationLevelGroups) {
                if (valuationLevelGroup.containsValuationLevelDelta(delta)) {
                    groups.add(valuationLevelGroup);
                }
            }
            valuationLevelGroupsByDelta.put(delta, groups);
        }
        return groups;
    }

    /**
     * Drops query transaction types, sorts the rest with TransactionTypeComparator and caches an
     * unmodifiable view per group.
     */
    List<TransactionType> getSortedTransactionTypes(TransactionGroup transactionGroup) {
        List<TransactionType> transactionTypes = transactionTypesByGroup.get(transactionGroup);
        if (transactionTypes == null) {
            transactionTypes = new ArrayList<>();
            for (TransactionType transactionType : transactionGroup.getTransactionTypes()) {
                if (!transactionType.isQueryTransactionType()) {
                    transactionTypes.add(transactionType);
                }
            }
            Collections.sort(transactionTypes, new TransactionTypeComparator(transactionGroup));
            transactionTypesByGroup.put(transactionGroup, Collections.unmodifiableList(transactionTypes));
        }
        return transactionTypes;
    }

    /**
     * Orders the initial consolidation type first and the currency difference type last. A
     * distinct end consolidation type goes just before the currency difference type, and all other
     * types keep their order in the group's list. Example: a list of A, End, B, CurrencyDiff, Init
     * sorts to Init, A, B, End, CurrencyDiff.
     */
    private static class TransactionTypeComparator implements Comparator<TransactionType> {

        private final List<TransactionType> transactionTypes;
        private final TransactionType initialConsolidationType;
        private final TransactionType endConsolidationType;
        private final TransactionType currencyDifferenceType;

        public TransactionTypeComparator(TransactionGroup transactionGroup) {
            this.transactionTypes = transactionGroup.getTransactionTypes();
            this.initialConsolidationType = transactionGroup.getInitialConsolidationTransactionType();
            this.endConsolidationType = transactionGroup.getEndConsolidationTransactionType();
            this.currencyDifferenceType = transactionGroup.getCurrencyDifferenceTT();
        }

        @Override public int compare(TransactionType transactionType1,
                                     TransactionType transactionType2) {
            if (transactionType1 == transactionType2) {
                return 0;
            }
            if (transactionType1.equals(initialConsolidationType)) {
                return -1;
            }
            if (transactionType2.equals(initialConsolidationType)) {
                return 1;
            }
            if (transactionType1.equals(currencyDifferenceType)) {
                return 1;
            }
            if (transactionType2.equals(currencyDifferenceType)) {
                return -1;
            }
            // When initial and end are the same type, that type has already been placed first
            // above, so this rule applies only to a distinct end type.
            if (!initialConsolidationType.equals(endConsolidationType)) {
                if (transactionType1.equals(endConsolidationType)) {
                    return 1;
                }
                if (transactionType2.equals(endConsolidationType)) {
                    return -1;
                }
            }
            // Uses the positions in the group's unsorted list, so types without a special role
            // keep their configured relative order.
            return transactionTypes.indexOf(transactionType1) - transactionTypes.indexOf(transactionType2);
        }
    }
}
