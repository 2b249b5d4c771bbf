/*
 * Keeps an SQL view's name, id and auto-booking flag as string properties of an
 * AssignmentTableProperty. The static helpers convert a list of views to and from a single string
 * through the base class.
 */
package com.calnolio.summa.parser.util;

import java.util.List;

public class SQLView extends AssignmentTableProperty {
    private static final String NAME_KEY = "name";
    private static final String ID_KEY = "id";
    private static final String AUTO_BOOKING_KEY = "autoBooking";

    public static List<SQLView> fromString(String str) {
        return fromString(SQLView.class, str);
    }

    public static String toString(List sqlViews) {
        return AssignmentTableProperty.toString(sqlViews);
    }

    /**
     * Name and id start as empty strings, so a new view is empty and both getters return values
     * that isEmpty can measure with length().
     */
    public SQLView() {
        setName("");
        setId("");
    }

    public SQLView(String value) {
        super(value);
    }

    @Override
    public boolean isEmpty() {
        // Empty only if both name and id are empty; a view with just an id, for example, is not
        // empty.
        return getName().length() == 0 && getId().length() == 0;
    }

    @Override
    public String toString() {
        // Gives only the name, so two views with the same name but different ids print alike.
        return getName();
    }

    public String getName() {
        return getProperty(NAME_KEY);
    }

    public String getId() {
        return getProperty(ID_KEY);
    }

    public boolean isAutoBooking() {
        // Boolean.valueOf yields true only for the text "true" in any case; an unset property or
        // any other text reads as false.
        return Boolean.valueOf(getProperty(AUTO_BOOKING_KEY)).booleanValue();
    }

    public void setName(String name) {
        setProperty(NAME_KEY, name);
    }

    public void setId(String id) {
        setProperty(ID_KEY, id);
    }

    public void setAutoBooking(boolean autoBooking) {
        setProperty(AUTO_BOOKING_KEY, Boolean.toString(autoBooking));
    }

}
