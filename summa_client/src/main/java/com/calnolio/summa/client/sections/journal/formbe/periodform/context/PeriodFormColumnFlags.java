/*
 * Holds four column-visibility switches for the period form and converts them to and from a
 * string-keyed map whose keys match the field names, so the switches can travel as plain map data.
 * toMap and the map constructor undo each other: a map produced by toMap rebuilds the same four
 * switch values.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.context;

import java.util.HashMap;
import java.util.Map;

class PeriodFormColumnFlags {

    private boolean showAbsoluteDifferenceColumns;
    private boolean showRelativeDifferenceColumns;
    private boolean showQuarterSubTotalColumns;
    private boolean showYearSubTotalColumns;

    /**
     * All switches start false, the default for boolean fields.
     */
    public PeriodFormColumnFlags() {
    }

    PeriodFormColumnFlags(boolean showAbsoluteDifferenceColumns, boolean showRelativeDifferenceColumns,
            boolean showQuarterSubTotalColumns, boolean showYearSubTotalColumns) {
        this.showAbsoluteDifferenceColumns = showAbsoluteDifferenceColumns;
        this.showRelativeDifferenceColumns = showRelativeDifferenceColumns;
        this.showQuarterSubTotalColumns = showQuarterSubTotalColumns;
        this.showYearSubTotalColumns = showYearSubTotalColumns;
    }

    /**
     * The map must hold all four keys with non-null values, because fromMap unboxes each Boolean
     * and a missing key throws NullPointerException.
     */
    public PeriodFormColumnFlags(Map<String, Boolean> periodFormColumnFlags) {
        fromMap(periodFormColumnFlags);
    }

    public boolean isShowAbsoluteDifferenceColumns() {
        return showAbsoluteDifferenceColumns;
    }

    public void setShowAbsoluteDifferenceColumns(boolean showAbsoluteDifferenceColumns) {
        this.showAbsoluteDifferenceColumns = showAbsoluteDifferenceColumns;
    }

    public boolean isShowRelativeDifferenceColumns() {
        return showRelativeDifferenceColumns;
    }

    public void setShowRelativeDifferenceColumns(boolean showRelativeDifferenceColumns) {
        this.showRelativeDifferenceColumns = showRelativeDifferenceColumns;
    }

    public boolean isShowQuarterSubTotalColumns() {
        return showQuarterSubTotalColumns;
    }

    public void setShowQuarterSubTotalColumns(boolean showQuarterSubTotalColumns) {
        this.showQuarterSubTotalColumns = showQuarterSubTotalColumns;
    }

    public boolean isShowYearSubTotalColumns() {
        return showYearSubTotalColumns;
    }

    public void setShowYearSubTotalColumns(boolean showYearSubTotalColumns) {
        this.showYearSubTotalColumns = showYearSubTotalColumns;
    }

    /**
     * Builds a fresh HashMap on each call, so callers may change it without affecting this object.
     */
    Map<String, Boolean> toMap() {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("showAbsoluteDifferenceColumns", showAbsoluteDifferenceColumns);
        map.put("showRelativeDifferenceColumns", showRelativeDifferenceColumns);
        map.put("showQuarterSubTotalColumns", showQuarterSubTotalColumns);
        map.put("showYearSubTotalColumns", showYearSubTotalColumns);
        return map;
    }

    private void fromMap(Map<String, Boolean> map) {

        // These keys must stay identical to those written in toMap, or a round trip fails on that
        // switch.
        showAbsoluteDifferenceColumns = map.get("showAbsoluteDifferenceColumns");
        showRelativeDifferenceColumns = map.get("showRelativeDifferenceColumns");
        showQuarterSubTotalColumns = map.get("showQuarterSubTotalColumns");
        showYearSubTotalColumns = map.get("showYearSubTotalColumns");

    }
}
