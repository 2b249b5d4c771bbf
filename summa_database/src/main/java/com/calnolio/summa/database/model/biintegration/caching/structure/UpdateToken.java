/*
 * A version counter with a timestamp: each update increments the counter and records the current
 * time.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateToken {
	
	private final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private int token = 1;
	private Date lastUpdate = new Date();
	
	public void update() {
		token++;
		lastUpdate = new Date();
	}
	
	public String getToken() {
		// The counter starts at 1, so after two updates this returns "3".
		return Integer.toString(token);
	}

	public Date getDate() {
		return lastUpdate;
	}
	
	public String getTimeStamp() {
		// Formats the last update time in the default time zone.
		return timeStampFormat.format(lastUpdate);
	}
	
}
