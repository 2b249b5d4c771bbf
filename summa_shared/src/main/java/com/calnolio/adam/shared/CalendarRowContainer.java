/*
 * Groups the calendar entries of one day of the month by user name, each user owning a list of
 * entries that grows in the order they are added.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarRowContainer implements Serializable {

    private int dayInMonth;
    private Map<String, List<CalendarColumnDataContainer>> columnDataMap = new HashMap<>();

    public int getDayInMonth() {
        return dayInMonth;
    }

    public void setDayInMonth(int dayInMonth) {
        this.dayInMonth = dayInMonth;
    }

    /**
     * Returns null for a user with no entries yet, because the map gets a list for a user only on
     * that user's first add.
     */
    public List<CalendarColumnDataContainer> getColumnDataList(String userName) {
        return columnDataMap.get(userName);
    }

    public void addColumnContainer(String userName, CalendarColumnDataContainer column) {
        this.columnDataMap.computeIfAbsent(userName, k -> new ArrayList<>());
        this.columnDataMap.get(userName).add(column);
    }

    public void removeColumn(String userName) {
        this.columnDataMap.remove(userName);
    }

}
