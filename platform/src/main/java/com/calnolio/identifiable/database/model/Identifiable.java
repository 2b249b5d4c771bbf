package com.calnolio.identifiable.database.model;

import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Skin;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;
import ln.imdb.veto.KillingVetoable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named object of the model with an object id that is unique in the model.
 */
public interface Identifiable extends PersistentListenerSubject, KillingVetoable, NamedElement {

	long getObjectID();

	/** The object ID (the same as getObjectID). */
	default long getID() {
		return getObjectID();
	}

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

	/** The tree node of this object: its view where that is a tree node. */
	default TreeDataNode createTreeDataNode() {
		IdentifiableView view = createIdentifiableView();
		if (view instanceof TreeDataNode) {
			return (TreeDataNode) view;
		}
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				IdentifiableUtil.getURIPath(this));
		if (view != null) {
			node.setSymbol(view.getSymbol());
			node.setRowFormatID(view.getRowFormatID());
		}
		return node;
	}

	/**
	 * The exception telling that the lock owner is working on this object.
	 *
	 * @param lockOwner who holds the lock; null where it isn't known
	 * @param ownLock whether the lock is the asking user's own (held in another of his sessions)
	 */
	@NotNull
	default LockingException createLockingException(@Nullable LockOwner lockOwner, boolean ownLock) {
		if (ownLock) {
			return new LockingException(UITextBlock.textDE("'%1' wird gerade von Ihnen in einer anderen Sitzung bearbeitet.")
					.param("%1", getNameData()).build());
		}
		if (lockOwner == null) {
			return new LockingException(UITextBlock.textDE("'%1' wird gerade von einem anderen Benutzer bearbeitet.")
					.param("%1", getNameData()).build());
		}
		return new LockingException(UITextBlock.textDE("'%1' wird gerade von '%2' bearbeitet.")
				.param("%1", getNameData()).param("%2", lockOwner.getNameData()).build());
	}

	/** How the object is shown: its name with the symbol and row format of its view. */
	@NotNull
	default Skin getSkin() {
		IdentifiableView view = createIdentifiableView();
		return Skin.valueOf(getNameData(), view.getSymbol(), RowFormat.valueOf(view.getRowFormatID()));
	}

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

	/**
	 * Why this object can't be killed (the killing vetoers that refer to it), or empty if it can. The reasons
	 * are media blocks; callers that only hand them on to a media document may type them as they like.
	 */
	@SuppressWarnings("unchecked")
	default <T> Optional<List<T>> getKillRejectingReasons() {
		List<MediaBlock> reasons = new ArrayList<>();
		DefaultIdentifiable.addVetoerReasons(this, reasons);
		return reasons.isEmpty() ? Optional.empty() : Optional.of((List<T>) (List<?>) reasons);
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
