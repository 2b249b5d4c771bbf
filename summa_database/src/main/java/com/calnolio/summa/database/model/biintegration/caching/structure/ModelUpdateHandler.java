/*
 * Receives a model event and reports whether it changed the handler's state.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.identifiable.database.notification.ModelEvent;

public interface ModelUpdateHandler {

	boolean modelChanged(ModelEvent modelEvent);
	
}
