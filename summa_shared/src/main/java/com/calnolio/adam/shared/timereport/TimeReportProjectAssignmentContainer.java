/*
 * Carries one project booking of a time-report day: the project view, worked and billable time,
 * hourly rate, billable meal and kilometre allowances, kilometres by private and company car, a
 * text and the travel-time handler. TimeReportRowContainer keeps these in a list beside the
 * day-wide start, stop and break times. Only the object id and the travel-time handler are fixed
 * at construction; everything else is filled in through setters.
 */
package com.calnolio.adam.shared.timereport;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;

import org.jetbrains.annotations.NotNull;

public class TimeReportProjectAssignmentContainer implements Serializable {

    /**
     * Final, so an id cannot be attached later; a container from createNewContainer keeps -1 for
     * its whole lifetime.
     */
    private final long objectId;

    /**
     * Day and the two times start as Date.NIL and TimeOfDay.NIL rather than null, while project
     * and text start null and the numbers start at 0.
     */
    @NotNull
    private Date day = Date.NIL;

    private IdentifiableView project;

    private TimeOfDay timeOfDay = TimeOfDay.NIL;

    private TimeOfDay billableTime = TimeOfDay.NIL;

    private long hourlyRate;

    /**
     * Final and without a setter: switching between handler kinds, such as
     * DefaultTravelTimeHandlerContainer and LegacyTravelTimeHandlerContainer, means building a new
     * container and passing the same objectId.
     */
    private final TravelTimeHandlerContainer travelTimeHandlerContainer;

    private long billableMealAllowance;

    private long billableKmAllowance;

    private int kmWithPrivateCar;

    private int kmWithCompanyCar;

    private String text;

    /**
     * Always uses objectId -1; the public constructor accepts any id.
     */
    public static TimeReportProjectAssignmentContainer createNewContainer(TravelTimeHandlerContainer travelTimeHandlerContainer) {
        return new TimeReportProjectAssignmentContainer(-1, travelTimeHandlerContainer);
    }

    public TimeReportProjectAssignmentContainer(long objectId, TravelTimeHandlerContainer travelTimeHandlerContainer) {
        this.objectId = objectId;
        this.travelTimeHandlerContainer = travelTimeHandlerContainer;
    }

    public long getObjectID() {
        return objectId;
    }

    public IdentifiableView getProject() {
        return project;
    }

    public void setProject(IdentifiableView project) {
        this.project = project;
    }

    @NotNull
    public Date getDay() {
        return day;
    }

    public void setDay(@NotNull Date day) {
        this.day = day;
    }

    public TimeOfDay getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(@NotNull TimeOfDay timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public TimeOfDay getBillableTime() {
        return billableTime;
    }

    public void setBillableTime(@NotNull TimeOfDay billableTime) {
        this.billableTime = billableTime;
    }

    public long getHourlyRate() {
        return hourlyRate;
    }

    public void setHourlyRate(long hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    public TravelTimeHandlerContainer getTravelTimeHandlerContainer() {
        return this.travelTimeHandlerContainer;
    }

    public int getKmWithPrivateCar() {
        return kmWithPrivateCar;
    }

    public void setKmWithPrivateCar(int kmWithPrivateCar) {
        this.kmWithPrivateCar = kmWithPrivateCar;
    }

    public int getKmWithCompanyCar() {
        return kmWithCompanyCar;
    }

    public void setKmWithCompanyCar(int kmWithCompanyCar) {
        this.kmWithCompanyCar = kmWithCompanyCar;
    }

    public long getBillableMealAllowance() {
        return billableMealAllowance;
    }

    public void setBillableMealAllowance(long billableMealAllowance) {
        this.billableMealAllowance = billableMealAllowance;
    }

    public long getBillableKmAllowance() {
        return billableKmAllowance;
    }

    public void setBillableKmAllowance(long billableKmAllowance) {
        this.billableKmAllowance = billableKmAllowance;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
