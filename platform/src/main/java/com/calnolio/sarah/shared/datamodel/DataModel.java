package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.io.Serializable;

/**
 * Data a generator on the server produces for the client; kept current by update operations.
 */
public interface DataModel extends Serializable {

	DataModelGeneratorParameter getDataModelGeneratorParameter();

	/**
	 * Applies one operation to this model and returns the event describing the change.
	 */
	DataModelEvent executeUpdateOperation(AbstractDataModelUpdate.UpdateOperation updateOperation);

	/**
	 * Called once after a batch of update operations was applied.
	 */
	default void onDataModelUpdatesProcessed() {
	}

	void addDataModelListener(DataModelListener listener);

	void removeDataModelListener(DataModelListener listener);
}
