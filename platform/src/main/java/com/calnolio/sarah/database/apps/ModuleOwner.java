package com.calnolio.sarah.database.apps;

import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.notification.ModelEvent;

import org.jetbrains.annotations.NotNull;

/**
 * An element that owns apps (and with them the module databases the apps create), e.g. a program
 * node or a data source. Navigating to one of its apps leads to the owner.
 */
public interface ModuleOwner extends Navigatable {

	/** Tells that the owner's apps were put into a new order. */
	class ProgramChildrenSortedEvent extends ModelEvent {

		private final ModuleOwner owner;

		public ProgramChildrenSortedEvent(@NotNull ModuleOwner owner) {
			super(owner.getNotificationKey());
			this.owner = owner;
		}

		@NotNull
		public ModuleOwner getOwner() {
			return owner;
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o) && ((ProgramChildrenSortedEvent) o).owner == owner;
		}

		@Override
		public int hashCode() {
			return 31 * super.hashCode() + Long.hashCode(owner.getObjectID());
		}
	}
}
