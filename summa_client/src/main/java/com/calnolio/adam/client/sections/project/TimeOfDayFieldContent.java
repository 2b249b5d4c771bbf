/*
 * Wraps a TimeOfDay for a form field. getEditValue returns the wrapped value, and toString returns
 * its HH_MM text, which is computed once in the constructor.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.widgets.field.FieldContent;

import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.TimeOfDay;

public class TimeOfDayFieldContent implements FieldContent{
	private final TimeOfDay timeOfDay;
	private String text;

	public TimeOfDayFieldContent(TimeOfDay timeOfDay) {
		this(timeOfDay, false);
	}

	public TimeOfDayFieldContent(TimeOfDay timeOfDay, boolean defaultAsMidnight) {
		this.timeOfDay = timeOfDay;
		// When the time is null or NIL, the text is "00:00" if defaultAsMidnight is set and empty
		// otherwise. The edit value stays the original null or NIL.
		if(timeOfDay == null || timeOfDay.isNIL()){
			if(defaultAsMidnight){
				text = "00:00";	
			}
			else{
				text = "";
			}
		}
		else{
			text = TimeFormats.HH_MM.format(timeOfDay).encode();
		}		
	}

	@Override
	public Object getEditValue(){
		return timeOfDay;
	}

	@Override
	public String toString() {
		return text;
	}
}
