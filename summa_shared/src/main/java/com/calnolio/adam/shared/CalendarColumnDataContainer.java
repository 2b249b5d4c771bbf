/*
 * Holds one serializable calendar entry (text, details, location, time of day and a one-byte
 * color), filled through plain setters and shown by its text alone.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;

import ln.base_data.time.point.TimeOfDay;

import org.jetbrains.annotations.NotNull;

public class CalendarColumnDataContainer implements Serializable {

    private String text;
    private String details = "";
    private String location;
    private TimeOfDay timeOfDay;
    private byte color;


    /**
     * New entries start with empty text and details, TimeOfDay.NIL as the time, a null location
     * and color 0, so getText returns null only after setText(null).
     */
    public CalendarColumnDataContainer() {
        text = "";
        timeOfDay = TimeOfDay.NIL;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public TimeOfDay getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(@NotNull TimeOfDay timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public byte getColor() {
        return color;
    }

    public void setColor(byte color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return getText();
    }

}
