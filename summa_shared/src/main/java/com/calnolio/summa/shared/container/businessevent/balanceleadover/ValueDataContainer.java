package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds one long value per partner node and month. Months or nodes that were never set read as 0.
 */
public final class ValueDataContainer implements Serializable {

    private final Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> values = new HashMap<>();


    /**
     * Returns a new mutable map of the same shape as the internal one. It is not linked to any
     * container.
     */
    public static Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> createEmptyValueMap() {
        return new HashMap<>();
    }


    /**
     * Returns all LegalEntityPartnerItemTreeDataNodes which have values assigned.
     *
     * @return set of LegalEntityPartnerItemTreeDataNodes
     */
    public Set<LegalEntityPartnerItemTreeDataNode> getLegalEntityPartnerItemTreeDataNodeSet() {
        // This is the live key set of the internal map, so later changes to the container show
        // through it, and removing a key from it removes that node's values.
        return values.keySet();
    }

    /**
     * Resets the container.
     */
    public void clear() {
        values.clear();
    }

    public void addValue(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode,
                         Month m,
                         long addedValue) {
        final Map<Month, Long> monthValues = getOrCreateMonthValues(legalEntityPartnerItemTreeDataNode);
        // A missing month counts as 0, so the first add stores addedValue itself. For example, 5
        // stored plus 3 added gives 8. The addition is plain long arithmetic and wraps on
        // overflow.
        final long unchangedValue = monthValues.get(m) == null ? 0 : monthValues.get(m);
        monthValues.put(m, addedValue + unchangedValue);
    }

    public void setValue(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode,
                         Month m,
                         long value) {
        // Overwrites instead of adding, and creates the node's month map when needed.
        getOrCreateMonthValues(legalEntityPartnerItemTreeDataNode).put(m, value);
    }

    public long getValue(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode,
                         Month m) {
        if (values.isEmpty()) {
            return 0;
        }
        Map<Month, Long> monthLongMap = values.get(legalEntityPartnerItemTreeDataNode);
        // Every missing level yields 0 rather than null, so the lookup below only runs for a month
        // key that is present.
        if (monthLongMap == null || monthLongMap.isEmpty() || !monthLongMap.containsKey(m)) {
            return 0;
        } else {
            return values.get(legalEntityPartnerItemTreeDataNode).get(m);
        }
    }

    /**
     * Copies one level deep: each month map is a new HashMap, so callers can change it without
     * touching the container. The node keys are shared with the container.
     */
    public Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> copyValues() {
        Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> retval = new HashMap<>();
        for (Map.Entry<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> entry : values.entrySet()) {
            LegalEntityPartnerItemTreeDataNode key = entry.getKey();
            Map<Month, Long> value = entry.getValue();
            retval.put(key, value == null ? null : new HashMap<>(value));
        }

        return retval;
    }

    /**
     * Adds up and returns all values which are already set.
     *
     * @param legalEntityPartnerItemTreeDataNode the partner node
     * @return sum of the values of one partner
     */
    public long getCumulatedValue(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode) {
        long sum = 0;
        Map<Month, Long> monthLongMap = values.get(legalEntityPartnerItemTreeDataNode);
        if (monthLongMap == null) {
            return 0;
        }
        // A node whose month map is empty sums to 0.
        for (long l : monthLongMap.values()) {
            sum += l;
        }
        return sum;
    }

    /**
     * Adding up the values applied to a certain month
     *
     * @param month chosen Month
     * @return sum of all values specific set in a Month
     */
    public long getSumValue(Month month) {
        long value = 0;
        // A node without a value for the month contributes 0 through getValue.
        for (LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode : values.keySet()) {
            value += getValue(legalEntityPartnerItemTreeDataNode, month);
        }
        return value;
    }

    /**
     * Checks whether there are values or not.
     *
     * @return <code>true</code> if container has no values, otherwise <code>false</code>
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Replaces all content. Null or empty month maps are skipped, which keeps the rule that every
     * stored node has at least one month. The maps are copied, so the caller's map stays
     * independent.
     */
    void setValues(Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> values) {
        this.values.clear();
        for (Map.Entry<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> entry : values.entrySet()) {
            Map<Month, Long> value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                this.values.put(entry.getKey(), new HashMap<>(value));
            }
        }
    }

    /**
     * Drops months outside the range in place, then removes nodes left without months.
     */
    void retainMonthsInRange(MonthRange range) {
        Set<LegalEntityPartnerItemTreeDataNode> toRemove = new HashSet<>();

        // check if there are months for period which are NO longer enabled - if so, delete
        // if now the map is empty (no values for other months) - remove map
        for (Map.Entry<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> entry : values.entrySet()) {
            LegalEntityPartnerItemTreeDataNode partnerTreeDataNode = entry.getKey();
            Map<Month, Long> monthLongMap = entry.getValue();
            // Months are collected first and removed after the loop, because removing from the key
            // set while iterating over it would throw ConcurrentModificationException. Nodes are
            // handled the same way through toRemove.
            Set<Month> dontHave = new HashSet<>();
            for (Month m : monthLongMap.keySet()) {
                if (!range.contains(m)) {
                    dontHave.add(m);
                }
            }
            for (Month month : dontHave) {
                monthLongMap.remove(month);
            }
            // remove an entry for the current partner treeNode if map is now empty
            if (monthLongMap.isEmpty()) {
                toRemove.add(partnerTreeDataNode);
            }
        }

        for (LegalEntityPartnerItemTreeDataNode treeDataNode1 : toRemove) {
            values.remove(treeDataNode1);
        }
    }

    /**
     * The returned map is the stored one, so puts on it land directly in the container.
     */
    private Map<Month, Long> getOrCreateMonthValues(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode) {
        Map<Month, Long> monthLongMap = values.get(legalEntityPartnerItemTreeDataNode);
        if (monthLongMap == null) {
            monthLongMap = new HashMap<>();
            values.put(legalEntityPartnerItemTreeDataNode, monthLongMap);
        }
        return monthLongMap;
    }
}
