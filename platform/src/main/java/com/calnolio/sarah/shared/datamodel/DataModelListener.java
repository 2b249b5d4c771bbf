package com.calnolio.sarah.shared.datamodel;

import java.util.EventListener;

/**
 * Hears the changes of a data model.
 */
public interface DataModelListener extends EventListener {

	void dataModelChanged(DataModelEvent event);
}
