package com.calnolio.identifiable.database.model;

import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.veto.KillingVetoable;

import org.jetbrains.annotations.NotNull;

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

	/** Tells the clients that the child was inserted into this object at the index. */
	default void scheduleModelInsertEvent(Identifiable child, int index) {
		NotificationHandler.current().schedule(new IdentifiableInsertEvent(getNotificationKey(), this, child, index));
	}

	/** Tells the clients that the child was removed from this object at the index. */
	default void scheduleModelRemoveEvent(Identifiable child, int index) {
		NotificationHandler.current().schedule(new IdentifiableRemoveEvent(getNotificationKey(), this, child, index));
	}

	/** Removes this object from the model. */
	void kill();

	/**
	 * Removes this object because a user asked for it; like {@link #kill()}, it refuses where something keeps the
	 * object from being killed.
	 */
	default void deleteOnUserActionRequest() {
		kill();
	}

	/** Removes this object from the model; the hints go with the structure change events. */
	default void kill(@NotNull Set<OptionalStructureChangeHint> hints) {
		kill();
	}

	/** The name as shown in the current display locale. */
	@NotNull
	default Name getName() {
		return getNameData().translateToName();
	}

	/** Why this object can't be killed (the killing vetoers that refer to it), or empty if it can. */
	default Optional<List<MediaBlock>> getKillRejectingReasons() {
		List<MediaBlock> reasons = new ArrayList<>();
		DefaultIdentifiable.addVetoerReasons(this, reasons);
		return reasons.isEmpty() ? Optional.empty() : Optional.of(reasons);
	}

	/** Whether this object was removed from the model of the root. */
	default boolean isDeleted(@NotNull AbstractModelRoot root) {
		return root.isDeleted(this);
	}

	/** The name independent of any locale. */
	@NotNull
	default Name getGlobalName() {
		return getNameData().getGlobalName();
	}

	/** The name as shown in the model's language. */
	default NameData getModelLocaleName() {
		return getNameData();
	}

	/** Whether this object is being killed right now. */
	default boolean isKillingInProgress() {
		return DefaultIdentifiable.isBeingKilled(this);
	}

	/** Whether a kill of this object is running, so that its parts needn't veto their own removal. */
	default boolean isWithinKillContext() {
		return isKillingInProgress();
	}

	/** Whether the current context lets anyone change this object regardless of permissions. */
	default boolean contextAllowsWriteAccess() {
		return false;
	}

	/** Whether this object may be changed regardless of permissions. */
	default boolean objectAllowsWriteAccess() {
		return false;
	}

	/** The permissions a user needs to change this object; none by default. */
	default Set<Permission> getWriteAccessPermissions() {
		return Collections.emptySet();
	}
}
