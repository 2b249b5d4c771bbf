package com.calnolio.changeevent.database.model;

/**
 * Tells the change event manager who the current user is and the names of users.
 */
public interface ChangeEventUserDelegate {

	/** The object id of the user of the current access. */
	long getCurrentUserOID();

	/** The name of the user for the report, also for users that were deleted. */
	String getNameForUserOID(long userOID);
}
