/*
 * Holds the travel-time data of one project assignment as two identifiable views and three meal
 * flags. TimeReportProjectAssignmentContainer keeps one such object, typed as
 * TravelTimeHandlerContainer, in a final field. Each field is plain state with a getter and
 * setter, and nothing here links the meal flags to the views.
 */
package com.calnolio.adam.shared.timereport;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

/**
 * Default implementation of a {@link TravelTimeHandlerContainer}.
 */
public class DefaultTravelTimeHandlerContainer implements TravelTimeHandlerContainer {
    private IdentifiableView travel8To24View;

    private IdentifiableView travel24View;

    /**
     * The meal flags start false, so the no-argument constructor yields a container with no meals
     * and null views.
     */
    private boolean hadBreakfast = false;
    private boolean hadLunch = false;
    private boolean hadDinner = false;

    //for serialization
    public DefaultTravelTimeHandlerContainer() {

    }

    /**
     * Takes all five values at once; nothing here checks the views, so null is accepted.
     */
    public DefaultTravelTimeHandlerContainer(IdentifiableView travel8To24View, IdentifiableView travel24View, boolean hadBreakfast, boolean hadLunch, boolean hadDinner) {
        this.travel8To24View = travel8To24View;
        this.travel24View = travel24View;
        this.hadBreakfast = hadBreakfast;
        this.hadLunch = hadLunch;
        this.hadDinner = hadDinner;
    }

    public IdentifiableView getTravel8To24View() {
        return travel8To24View;
    }

    public void setTravel8To24View(IdentifiableView travel8To24View) {
        this.travel8To24View = travel8To24View;
    }

    public IdentifiableView getTravel24View() {
        return travel24View;
    }

    public void setTravel24View(IdentifiableView travel24View) {
        this.travel24View = travel24View;
    }

    public boolean hadBreakfast() {
        return hadBreakfast;
    }

    public void setHadBreakfast(boolean hadBreakfast) {
        this.hadBreakfast = hadBreakfast;
    }

    public boolean hadLunch() {
        return hadLunch;
    }

    public void setHadLunch(boolean hadLunch) {
        this.hadLunch = hadLunch;
    }

    public boolean hadDinner() {
        return hadDinner;
    }

    public void setHadDinner(boolean hadDinner) {
        this.hadDinner = hadDinner;
    }
}
