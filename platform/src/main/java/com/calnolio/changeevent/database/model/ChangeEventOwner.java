package com.calnolio.changeevent.database.model;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An identifiable whose changes are recorded as change events.
 */
public interface ChangeEventOwner extends Identifiable {

	/** The category the events of this owner are listed under; 0 for the general one. */
	default short getChangeEventCategoryID() {
		return 0;
	}
}
