package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.ModelListener;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generator that builds its model inside a database access and keeps it current by listening to
 * the notification keys it registers. Model events are turned into update operations, which are
 * collected into one update until the client fetches them.
 */
public abstract class AbstractModelAccessDMG<T extends DataModel> extends AbstractIMDBGenerator<T> implements ModelListener {

	protected final Set<NotificationKey> registeredKeys = new LinkedHashSet<>();
	private AbstractDataModelUpdate openUpdate;

	/**
	 * The keys registered when the model is read; generators that register their keys while
	 * building the model return none.
	 */
	protected NotificationKey[] getNotificationKeys() {
		return new NotificationKey[0];
	}

	protected abstract T generateDataModel();

	/**
	 * Creates the empty update the operations of this generator are collected in.
	 */
	protected abstract AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter);

	@Override
	public T executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) {
		this.dataModelGeneratorParameter = parameter;
		for (NotificationKey key : getNotificationKeys()) {
			registerNotificationKey(key);
		}
		return generateDataModel();
	}

	protected final void registerNotificationKey(@NotNull NotificationKey key) {
		synchronized (registeredKeys) {
			if (registeredKeys.add(key)) {
				getNotificationHandler().addModelListener(key, this);
			}
		}
	}

	private NotificationHandler getNotificationHandler() {
		return NotificationHandler.getInstance(getSession().getModelKey());
	}

	/**
	 * Adds an operation to the update waiting for the client.
	 */
	protected void addUpdateOperation(@NotNull AbstractDataModelUpdate.UpdateOperation operation, @Nullable EventCallback callback) {
		synchronized (registeredKeys) {
			if (openUpdate == null) {
				openUpdate = createDataModelUpdate(dataModelGeneratorParameter);
				addDataModelUpdate(openUpdate);
			}
			openUpdate.addUpdateOperation(operation);
		}
	}

	@Nullable
	@Override
	public DataModelUpdate[] getDataModelUpdates() {
		synchronized (registeredKeys) {
			openUpdate = null;
			return super.getDataModelUpdates();
		}
	}

	/**
	 * @throws IdentifiableNotFoundException if the object is gone (e.g. deleted since the data model was made)
	 */
	protected Identifiable getIdentifiable(long objectID) throws IdentifiableNotFoundException {
		return IdentifiableManager.current().getIdentifiable(objectID);
	}

	public String getModelListenerName() {
		return getClass().getName();
	}

	@Override
	public boolean destroyDataModel(DataModelGeneratorParameter parameter) {
		deregister();
		return true;
	}

	@Override
	public void destroy() {
		deregister();
		super.destroy();
	}

	private void deregister() {
		synchronized (registeredKeys) {
			if (!registeredKeys.isEmpty() && getSession() != null) {
				getNotificationHandler().removeForAllNotificationKeys(this);
			}
			registeredKeys.clear();
			openUpdate = null;
		}
	}
}
