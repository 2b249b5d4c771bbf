package com.calnolio.sarah.database.model.master_slave;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * An element that creates other elements (its slaves), e.g. an import creating bookings; the
 * links are kept by the MasterSlaveFacade.
 */
public interface MasterCapable extends Identifiable, Navigatable, RQLMaster {

	/** What happened to one of the slaves of this master. */
	enum SlaveEventType {
		REGISTERED,
		DEREGISTERED
	}

	/** Called by the MasterSlaveFacade for each slave registered or deregistered; a hook for masters. */
	default void scheduleSlaveEvent(SlaveEventType type) {
	}

	/** What kind of master this is, shown before the link to it. */
	@NotNull
	UIText getMasterType();

	@NotNull
	default Name getName() {
		return getNameData().getGlobalName();
	}
}
