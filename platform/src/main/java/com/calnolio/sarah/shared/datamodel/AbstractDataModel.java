/*
 * Holds a data model's generator parameter and its listeners; processUpdate lets an update apply
 * itself to this model, where an AbstractDataModelUpdate runs each operation through
 * executeUpdateOperation, and then passes any resulting event to every listener.
 */
package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the data models: keeps the generator parameter and the listeners, and applies update
 * operations by running them on itself.
 */
public abstract class AbstractDataModel implements DataModel {

	private static final long serialVersionUID = 1L;

	protected final DataModelGeneratorParameter dataModelGeneratorParameter;
	/**
	 * Transient and created on the first add, so it is null after construction and after
	 * deserialization; copy-on-write lets events be fired while listeners are being added or
	 * removed.
	 */
	private transient List<DataModelListener> listeners;

	protected AbstractDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		this.dataModelGeneratorParameter = dataModelGeneratorParameter;
	}

	@Override
	public DataModelGeneratorParameter getDataModelGeneratorParameter() {
		return dataModelGeneratorParameter;
	}

	@Override
	public DataModelEvent executeUpdateOperation(AbstractDataModelUpdate.UpdateOperation updateOperation) {
		return updateOperation.update(this);
	}

	/**
	 * Applies the update and tells the listeners about the resulting event.
	 */
	public DataModelEvent processUpdate(DataModelUpdate update) {
		DataModelEvent event = update.applyTo(this);
		// A null event means the update changed nothing, so listeners are not told.
		if (event != null) {
			fireEvent(event);
		}
		return event;
	}

	@Override
	public synchronized void addDataModelListener(DataModelListener listener) {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
		}
		listeners.add(listener);
	}

	@Override
	public synchronized void removeDataModelListener(DataModelListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void fireEvent(DataModelEvent event) {
		List<DataModelListener> current;
		// Only the list reference is read under the lock; listeners are called outside it, so a
		// listener can add or remove listeners without waiting on this model.
		synchronized (this) {
			current = listeners;
		}
		if (current != null) {
			for (DataModelListener listener : current) {
				listener.dataModelChanged(event);
			}
		}
	}
}
