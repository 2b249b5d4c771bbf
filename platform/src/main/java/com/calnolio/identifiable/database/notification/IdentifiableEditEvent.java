package com.calnolio.identifiable.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * An identifiable was changed; the list index is its place among its siblings (-1 if none).
 */
public class IdentifiableEditEvent extends ModelEvent {

	private final Identifiable identifiable;
	private final int listIndex;

	public IdentifiableEditEvent(NotificationKey notificationKey, Identifiable identifiable, int listIndex) {
		super(notificationKey);
		this.identifiable = identifiable;
		this.listIndex = listIndex;
	}

	public Identifiable getIdentifiable() {
		return identifiable;
	}

	public int getListIndex() {
		return listIndex;
	}

	/** Obsolete once the identifiable was removed from the model. */
	@Override
	public boolean checkIsObsolete(com.calnolio.identifiable.database.model.AbstractModelRoot rootModel) {
		return rootModel != null && rootModel.isDeleted(identifiable);
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && identifiable == ((IdentifiableEditEvent) o).identifiable;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(identifiable);
	}
}
