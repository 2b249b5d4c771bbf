package com.calnolio.identifiable.database.notification;

import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * The children of an object were reordered; the new order is read when the event is handled.
 */
public abstract class SortChildrenEvent extends ModelEvent {

	private final Object object;

	protected SortChildrenEvent(NotificationKey notificationKey, Object object) {
		super(notificationKey);
		this.object = object;
	}

	/** The object whose children were sorted. */
	public Object getObject() {
		return object;
	}

	/** The object whose children were sorted, as a model object. */
	public abstract Identifiable getParent();

	public abstract List<TreeDataNode> getNewChildren();

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && object == ((SortChildrenEvent) o).object;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + System.identityHashCode(object);
	}
}
