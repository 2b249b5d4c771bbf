/*
 * Stores travel duration as three independent flags for 8 to 14 hours, 14 to 24 hours and 24
 * hours; it is the other TravelTimeHandlerContainer besides the default one with views and meal
 * flags.
 */
package com.calnolio.adam.shared.timereport;

public class LegacyTravelTimeHandlerContainer implements TravelTimeHandlerContainer {

    /**
     * Nothing here keeps the three flags exclusive; all start false, so any number of them,
     * including none, may be set.
     */
    private boolean travel8To14Hours;

    private boolean travel14To24Hours;

    private boolean travel24Hours;

    //for serialization
    public LegacyTravelTimeHandlerContainer() {

    }

    public LegacyTravelTimeHandlerContainer(boolean travel8To14Hours, boolean travel14To24Hours, boolean travel24Hours) {
        this.travel8To14Hours = travel8To14Hours;
        this.travel14To24Hours = travel14To24Hours;
        this.travel24Hours = travel24Hours;
    }

    /**
     * The accessor names use underscores and differ from the field names.
     */
    public boolean isTravel_8_to_14_hours() {
        return travel8To14Hours;
    }

    public void setTravel_8_to_14_hours(boolean travel8To14Hours) {
        this.travel8To14Hours = travel8To14Hours;
    }

    public boolean isTravel_14_to_24_hours() {
        return travel14To24Hours;
    }

    public void setTravel_14_to_24_hours(boolean travel14To24Hours) {
        this.travel14To24Hours = travel14To24Hours;
    }

    public boolean isTravel_24_hours() {
        return travel24Hours;
    }

    public void setTravel_24_hours(boolean travel24Hours) {
        this.travel24Hours = travel24Hours;
    }
}
