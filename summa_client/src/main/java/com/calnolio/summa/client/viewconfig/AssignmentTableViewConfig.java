package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * View configuration of the assignment table view.
 */
public class AssignmentTableViewConfig {

    private static final String DIVIDER_POSITION_KEY = "dividerPosition";
    private static final String SHOW_ALL_ASSIGNMENTS_KEY = "showAllAssignments";

    private final Map<String, Object> values;

    /**
     * Both keys are always put here, so the getters never unbox a missing value.
     */
    AssignmentTableViewConfig() {
        values = new HashMap<String, Object>();
        values.put(DIVIDER_POSITION_KEY, 400);
        values.put(SHOW_ALL_ASSIGNMENTS_KEY, Boolean.FALSE);
    }

    /**
     * The caller's map is copied, so later changes to it do not reach this instance. It must hold
     * an Integer under the divider key and a Boolean under the flag key. Otherwise the getters
     * throw a NullPointerException or a ClassCastException.
     */
    AssignmentTableViewConfig(Map<String, Object> persistent) {
        values = new HashMap<String, Object>(persistent);
    }

    public int getDividerPosition() {
        return (Integer)values.get(DIVIDER_POSITION_KEY);
    }

    /**
     * Use this method to set an updated divider position. Must call the returned instance's
     * toPersistent() to persist the update.
     * @param dividerPosition The updated divider position.
     * @return this instance or a new instance with updated divider position.
     */
    public AssignmentTableViewConfig setDividerPosition(int dividerPosition) {

        // An equal value returns this instance without copying. A different value never changes
        // this instance; a copy carries the change.
        if (dividerPosition == getDividerPosition()) {
            return this;
        }

        Map<String, Object> updated = new HashMap<String, Object>(values);
        updated.put(DIVIDER_POSITION_KEY, dividerPosition);
        return new AssignmentTableViewConfig(updated);
    }

    public boolean isShowAllAssignments() {
        return (Boolean)values.get(SHOW_ALL_ASSIGNMENTS_KEY);
    }

    /**
     * Use this method to set an updated show all assignments flag. Must call the returned instance's
     * toPersistent() to persist the update.
     * @param showAllAssignments The updated flag.
     * @return this instance or a new instance with updated flag.
     */
    public AssignmentTableViewConfig setShowAllAssignments(boolean showAllAssignments) {

        // As with the divider, only a real change creates a new instance.
        if (showAllAssignments == isShowAllAssignments()) {
            return this;
        }

        Map<String, Object> updated = new HashMap<String, Object>(values);
        updated.put(SHOW_ALL_ASSIGNMENTS_KEY, showAllAssignments);
        return new AssignmentTableViewConfig(updated);
    }

    /**
     * Call this method to obtain a persistent representation of this instance.
     * @return persistent representation.
     */
    public Map toPersistent() {
        return CollectionUtil.unmodifiableMap(values);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AssignmentTableViewConfig that = (AssignmentTableViewConfig) o;

        // Equality is by map contents, so two instances holding the same values are equal.
        return values != null ? values.equals(that.values) : that.values == null;

    }

    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }
}
