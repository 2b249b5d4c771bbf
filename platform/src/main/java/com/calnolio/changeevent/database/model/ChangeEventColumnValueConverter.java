package com.calnolio.changeevent.database.model;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEventParameter;

import ln.base_data.i18n.UIText;

/**
 * Turns the stored numbers of change events into what the report shows.
 */
public interface ChangeEventColumnValueConverter {

	UIText convertActionID(int actionID);

	UIText convertCategoryID(short categoryID);

	ChangeEventParameter convertParameter(PersistentChangeEventParameter persistentChangeEventParameter);
}
