package com.calnolio.changeevent.server;

import java.io.Serializable;
import java.util.List;

/**
 * The stored form of a change event: who (user) did what (action) to which object (owner), when,
 * in which category and context, with which parameters. contextRequired tells whether the event
 * is only meaningful while its context object exists.
 */
public final class PersistentChangeEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long changeEventID;
	private final long ownerOID;
	private final long timestamp;
	private final long userOID;
	private final short categoryID;
	private final long contextOID;
	private final int actionID;
	private final List<PersistentChangeEventParameter> parameters;
	private final boolean contextRequired;

	public PersistentChangeEvent(long changeEventID, long ownerOID, long timestamp, long userOID, short categoryID,
			long contextOID, int actionID, List<PersistentChangeEventParameter> parameters, boolean contextRequired) {
		this.changeEventID = changeEventID;
		this.ownerOID = ownerOID;
		this.timestamp = timestamp;
		this.userOID = userOID;
		this.categoryID = categoryID;
		this.contextOID = contextOID;
		this.actionID = actionID;
		this.parameters = List.copyOf(parameters);
		this.contextRequired = contextRequired;
	}

	public long getChangeEventID() {
		return changeEventID;
	}

	public long getOwnerOID() {
		return ownerOID;
	}

	/** Milliseconds since 1970-01-01T00:00Z. */
	public long getTimestamp() {
		return timestamp;
	}

	public long getUserOID() {
		return userOID;
	}

	public short getCategoryID() {
		return categoryID;
	}

	public long getContextOID() {
		return contextOID;
	}

	public int getActionID() {
		return actionID;
	}

	public List<PersistentChangeEventParameter> getParameters() {
		return parameters;
	}

	public boolean isContextRequired() {
		return contextRequired;
	}

	@Override
	public String toString() {
		return "ChangeEvent[" + changeEventID + ": action " + actionID + " on " + ownerOID + " by " + userOID + "]";
	}
}
