package com.calnolio.identifiable.database.model;

import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;

import java.util.Collections;
import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.veto.KillingVetoable;

/**
 * A named object of the model with an object id that is unique in the model.
 */
public interface Identifiable extends PersistentListenerSubject, KillingVetoable {

	long getObjectID();

	NameData getNameData();

	String getNameAsString();

	/** The view of this object sent to the client. */
	IdentifiableView createIdentifiableView();

	/** The key under which clients are told about changes of this object. */
	NotificationKey getNotificationKey();

	/** Tells the clients, once the access has been committed, that this object changed. */
	void scheduleModelEditEvent();

	/** Removes this object from the model. */
	void kill();

	/** The permissions a user needs to change this object; none by default. */
	default Set<Permission> getWriteAccessPermissions() {
		return Collections.emptySet();
	}
}
