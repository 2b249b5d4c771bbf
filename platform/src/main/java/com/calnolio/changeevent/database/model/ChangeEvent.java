/*
 * Pairs a stored change event with its parameters; every getter except getParameters and
 * getTimeStamp passes straight through to the stored event, and toString is the stored event's.
 */
package com.calnolio.changeevent.database.model;

import java.util.List;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEvent;

import ln.base_data.time.point.UTC_MS;

/**
 * A recorded change event with its parameters rebuilt.
 */
public final class ChangeEvent {

	private final PersistentChangeEvent event;
	private final List<ChangeEventParameter> parameters;

	public ChangeEvent(PersistentChangeEvent event, List<ChangeEventParameter> parameters) {
		this.event = event;
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't show
		// here; it throws on a null list or a null element.
		this.parameters = List.copyOf(parameters);
	}

	public long getChangeEventID() {
		return event.getChangeEventID();
	}

	public long getOwnerOID() {
		return event.getOwnerOID();
	}

	public UTC_MS getTimeStamp() {
		// The stored timestamp is converted through UTC_MS.valueOf anew on each call.
		return UTC_MS.valueOf(event.getTimestamp());
	}

	public long getUserOID() {
		return event.getUserOID();
	}

	public short getCategoryID() {
		return event.getCategoryID();
	}

	public long getContextOID() {
		return event.getContextOID();
	}

	public int getActionID() {
		return event.getActionID();
	}

	public List<ChangeEventParameter> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return event.toString();
	}
}
