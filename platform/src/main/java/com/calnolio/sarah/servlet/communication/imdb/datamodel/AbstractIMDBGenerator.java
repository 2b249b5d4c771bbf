/*
 * Holds the state every generator shares: the session set by init, the parameter of the generated
 * model, and a queue of updates waiting for the client. Subclasses queue updates with
 * addDataModelUpdate, and getDataModelUpdates hands out everything queued so far and empties the
 * queue. The queue is guarded by its own monitor.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of all generators: holds the session, the parameter of the generated model and the
 * queue of updates waiting to be fetched by the client.
 */
public abstract class AbstractIMDBGenerator<T extends DataModel> implements ImdbAccessDataModelGenerator<T> {

	/**
	 * Protected so that subclasses can set it; nothing in this class assigns it.
	 */
	protected DataModelGeneratorParameter dataModelGeneratorParameter;
	private Session session;
	private final List<DataModelUpdate> pendingUpdates = new ArrayList<>();

	@Override
	public void init(@NotNull Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	@Override
	public abstract T executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) throws ServerAccessException;

	/**
	 * Queues an update for the client.
	 */
	protected void addDataModelUpdate(@NotNull DataModelUpdate update) {
		synchronized (pendingUpdates) {
			pendingUpdates.add(update);
		}
	}

	@Nullable
	@Override
	public DataModelUpdate[] getDataModelUpdates() {
		synchronized (pendingUpdates) {
			// An empty queue gives null, not an empty array.
			if (pendingUpdates.isEmpty()) {
				return null;
			}
			DataModelUpdate[] result = pendingUpdates.toArray(new DataModelUpdate[0]);
			// The queue is cleared under the same lock as the copy, so each queued update is
			// returned by exactly one call.
			pendingUpdates.clear();
			return result;
		}
	}

	@Override
	public boolean destroyDataModel(DataModelGeneratorParameter parameter) {
		// Nothing to release by default. In AbstractDelegatingDataModelGenerator, a true result
		// lets the delegate be destroyed and dropped.
		return true;
	}

	@Override
	public void destroy() {
		synchronized (pendingUpdates) {
			pendingUpdates.clear();
		}
	}
}
