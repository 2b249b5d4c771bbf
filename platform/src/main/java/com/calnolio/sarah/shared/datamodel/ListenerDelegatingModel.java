package com.calnolio.sarah.shared.datamodel;

/**
 * A model that keeps its own listeners (e.g. because it forwards the events of another model in
 * changed form); {@link com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess}
 * registers listeners through these methods.
 */
public interface ListenerDelegatingModel {

	void handleAddDataModelListener(DataModelListener listener);

	void handleRemoveDataModelListener(DataModelListener listener);
}
