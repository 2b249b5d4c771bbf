package com.calnolio.sarah.database.model.master_slave;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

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

	/**
	 * Why a slave of this master may not be killed on its own: the master removes its slaves, so
	 * they are kept while it isn't being killed. The restricted check lets masters report less.
	 */
	@NotNull
	default Optional<List<MediaBlock>> getSlaveKillRejectingReasons(boolean restrictedKillCheck) {
		if (isKillingInProgress()) {
			return Optional.empty();
		}
		return Optional.of(Collections.singletonList(new ParagraphBlock(new TextContent(UIText
				.textDE("Das Element wurde von '%1' erzeugt und kann nur über dieses gelöscht werden!")
				.param("%1", getNameData()).build()))));
	}

	/** Kills all slaves of this master (e.g. before the master itself is killed) and forgets them. */
	default void deleteSlaves() {
		com.calnolio.sarah.database.model.ModelRoot.current().getMasterSlaveFacade().killAllSlavesFor(this);
	}

	@NotNull
	default Name getName() {
		return getNameData().getGlobalName();
	}
}
