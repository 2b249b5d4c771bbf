/*
 * Holds one day's row of a time report: day-wide values (day of month, start, stop and break time,
 * office flag, text) plus an ordered list of TimeReportProjectAssignmentContainer entries for that
 * day. The time and text setters return whether the stored value actually changed, so a caller can
 * tell whether anything was updated; setDayInOffice and setDayInMonth return nothing.
 */
package com.calnolio.adam.shared.timereport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.time.point.TimeOfDay;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * A dumb data storage class for Serialization  
 */
public class TimeReportRowContainer implements Serializable {

    /**
     * Data that is not specific to a {@link TimeReportProjectAssignmentContainer}, i.e. this data is valid for the 
     * whole day and is therefore stored in this class, shared among all {@link TimeReportProjectAssignmentContainer}s
     * of the row.
     */
	private int dayInMonth;

	private TimeOfDay startTime = TimeOfDay.NIL;
	
	private TimeOfDay stopTime = TimeOfDay.NIL;
	
	private TimeOfDay breakTime = TimeOfDay.NIL;
	
	private boolean dayInOffice = false;
	
	private String text;
		
	/**
	 * Starts with capacity 1 and grows on demand; entries keep insertion order unless the indexed
	 * add places one elsewhere.
	 */
	private List<TimeReportProjectAssignmentContainer> projectAssignments = new ArrayList<>(1);
	
	public void addProjectAssignment(TimeReportProjectAssignmentContainer projectAssignment) {
		this.projectAssignments.add(projectAssignment);
	}
	
	/**
	 * The index must lie between 0 and the current size, otherwise ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void addProjectAssignment(int index, TimeReportProjectAssignmentContainer projectAssignment) {
		this.projectAssignments.add(index, projectAssignment);
	}
	
	/**
	 * Removes the first matching entry; the assignment class does not override equals, so matching
	 * is by identity, and an absent entry changes nothing.
	 */
	public void removeProjectAssignment(TimeReportProjectAssignmentContainer projectAssignment) {
		this.projectAssignments.remove(projectAssignment);
	}
	
	public int getProjectAssignmentSize() {
		return this.projectAssignments.size();
	}

	public TimeReportProjectAssignmentContainer getProjectAssignment(int index) {
		return this.projectAssignments.get(index);
	}

	public int getDayInMonth() {
		return dayInMonth;
	}

	public void setDayInMonth(int dayInMonth) {
		this.dayInMonth = dayInMonth;
	}
	
	public TimeOfDay getStartTime() {
		return startTime;
	}

	/**
	 * Returns false and keeps the field when the new time equals the current one; for example,
	 * setting the same time twice yields true, then false.
	 */
	public boolean setStartTime(@NotNull TimeOfDay startTime) {
		if (this.startTime.equals(startTime)) {
			return false;
		}
		this.startTime = startTime;
		return true;
	}
	
	public TimeOfDay getStopTime() {
		return stopTime;
	}
	
	public boolean setStopTime(@NotNull TimeOfDay stopTime) {
		if (this.stopTime.equals(stopTime)) {
			return false;
		}
		this.stopTime = stopTime;
		return true;
	}
	
	public TimeOfDay getBreakTime() {
		return breakTime;
	}
	
	public boolean setBreakTime(@NotNull TimeOfDay breakTime) {
		if (this.breakTime.equals(breakTime)) {
			return false;
		}
		this.breakTime = breakTime;
		return true;
	}
	
	public boolean isDayInOffice() {
		return dayInOffice;
	}
	
	public void setDayInOffice(boolean dayInOffice) {
		this.dayInOffice = dayInOffice;
	}
	
	public String getText() {
		return text;
	}
	
	public boolean setText(String text) {
		if (Util.equals(this.text, text)) {
			return false;
		}
		this.text = text;
		return true;
	}
}
