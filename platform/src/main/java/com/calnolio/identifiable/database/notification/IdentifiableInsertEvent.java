package com.calnolio.identifiable.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * A child was inserted into a parent at an index (-1 if the place is not known).
 */
public class IdentifiableInsertEvent extends ModelEvent {

	private final Identifiable parent;
	private final Identifiable insertedChild;
	private final int insertedChildIndex;
	private final boolean parentNewCreated;

	public IdentifiableInsertEvent(NotificationKey notificationKey, Identifiable parent, Identifiable insertedChild,
			int insertedChildIndex) {
		super(notificationKey);
		this.parent = parent;
		this.insertedChild = insertedChild;
		this.insertedChildIndex = insertedChildIndex;
		this.parentNewCreated = parent != null && ln.imdb.DatabaseAccess.isInProgress()
				&& ln.imdb.DatabaseAccess.current().isNewCreated(parent);
	}

	/** Whether the parent was created in the same database access as this event (so it is new as a whole). */
	public boolean isParentNewCreated() {
		return parentNewCreated;
	}

	public Identifiable getParent() {
		return parent;
	}

	public Identifiable getInsertedChild() {
		return insertedChild;
	}

	public int getInsertedChildIndex() {
		return insertedChildIndex;
	}

	/** Obsolete once the parent or the child was removed from the model. */
	@Override
	public boolean checkIsObsolete(com.calnolio.identifiable.database.model.AbstractModelRoot rootModel) {
		return rootModel != null && (rootModel.isDeleted(parent) || rootModel.isDeleted(insertedChild));
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		IdentifiableInsertEvent other = (IdentifiableInsertEvent) o;
		return parent == other.parent && insertedChild == other.insertedChild
			&& insertedChildIndex == other.insertedChildIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), parent, insertedChild, insertedChildIndex);
	}
}
