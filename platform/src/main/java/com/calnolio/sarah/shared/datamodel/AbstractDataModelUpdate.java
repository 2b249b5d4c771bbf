package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A batch of update operations for one data model. Applying it runs every operation on the
 * model in order; several resulting events are merged by the subclass into one.
 */
public abstract class AbstractDataModelUpdate implements DataModelUpdate {

	private static final long serialVersionUID = 1L;

	/**
	 * One change of a data model; returns the event describing it, or null where it changed nothing the model holds.
	 */
	public interface UpdateOperation extends Serializable {

		DataModelEvent update(DataModel dataModel);
	}

	private final DataModelGeneratorParameter dataModelKey;
	private final List<UpdateOperation> updateOperations = new ArrayList<>();

	protected AbstractDataModelUpdate(DataModelGeneratorParameter dataModelKey) {
		this.dataModelKey = dataModelKey;
	}

	@Override
	public DataModelGeneratorParameter getDataModelKey() {
		return dataModelKey;
	}

	public void addUpdateOperation(UpdateOperation updateOperation) {
		updateOperations.add(updateOperation);
	}

	public List<UpdateOperation> getUpdateOperations() {
		return Collections.unmodifiableList(updateOperations);
	}

	public boolean isEmpty() {
		return updateOperations.isEmpty();
	}

	@Override
	public DataModelEvent applyTo(DataModel dataModel) {
		List<DataModelEvent> events = new ArrayList<>(updateOperations.size());
		for (UpdateOperation operation : updateOperations) {
			DataModelEvent event = dataModel.executeUpdateOperation(operation);
			if (event != null) {
				events.add(event);
			}
		}
		dataModel.onDataModelUpdatesProcessed();
		if (events.isEmpty()) {
			return null;
		}
		return events.size() == 1 ? events.get(0) : getSingleDataModelEvent(events);
	}

	/**
	 * Merges the events of several operations (never empty) into the one event sent to listeners.
	 */
	protected abstract DataModelEvent getSingleDataModelEvent(List<DataModelEvent> dataModelEvents);
}
