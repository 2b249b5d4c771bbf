/*
 * Holds the criteria for listing memos: user or all users, a day range or the whole range,
 * reminders only, a content text and a tree OID. Apart from a readable summary, it is only getters
 * and setters.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

import ln.base_data.time.interval.DateInterval;
import ln.base_locale.BaseLocaleManager;

public class MemoFilterContainer implements Serializable {

    private boolean allUsers;
    private IdentifiableView user;
    private boolean totalRange;
    private DateInterval dayRange;
    private boolean onlyReminders;
    private String content;
    /**
     * The -1 default is always replaced, since the only constructor sets treeOID.
     */
    private long treeOID = -1L;

    public MemoFilterContainer(boolean allUsers, IdentifiableView user, boolean totalRange, DateInterval dayRange, boolean onlyReminders, String content, long treeOID) {
        this.allUsers = allUsers;
        this.user = user;
        this.totalRange = totalRange;
        this.dayRange = dayRange;
        this.onlyReminders = onlyReminders;
        this.content = content;
        this.treeOID = treeOID;
    }

    public boolean isAllUsers() {
        return allUsers;
    }

    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }

    public IdentifiableView getUser() {
        return user;
    }

    public void setUser(IdentifiableView user) {
        this.user = user;
    }

    public boolean isTotalRange() {
        return totalRange;
    }

    public void setTotalRange(boolean totalRange) {
        this.totalRange = totalRange;
    }

    public DateInterval getDayRange() {
        return dayRange;
    }

    public long getTreeOID() {
        return treeOID;
    }

    public void setTreeOID(long treeOID) {
        this.treeOID = treeOID;
    }

    public void setDayRange(DateInterval dayRange) {
        this.dayRange = dayRange;
    }

    public boolean isOnlyReminders() {
        return onlyReminders;
    }

    public void setOnlyReminders(boolean onlyReminders) {
        this.onlyReminders = onlyReminders;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Adds one "part, " piece per active filter, then cuts the trailing two characters. For
     * example, with only reminders active, "nur Wiedervorlagen, " becomes "nur Wiedervorlagen".
     * With no active filter the result is "". The user must be non-null when allUsers is false,
     * and dayRange when totalRange is false.
     */
    public String toString() {
        String s = "";
        if (!allUsers)
            s += user.getName() + ", ";
        if (!totalRange)
            s += dayRange.format(BaseLocaleManager.getDataFormatContext()).stringValue() + ", ";
        if (onlyReminders)
            s += "nur Wiedervorlagen, ";
        if (content != null && content.length() > 0)
            s += "Inhalt '" + content + "', ";
        if (s.length() > 2)
            s = s.substring(0, s.length() - 2);

        return s;
    }
}
