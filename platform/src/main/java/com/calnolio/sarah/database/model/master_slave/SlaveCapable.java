package com.calnolio.sarah.database.model.master_slave;

import java.util.List;
import java.util.Optional;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.master_slave.rql.RQLSlave;

import calnolio.api.rest.Resource;
import ln.base_data.text.URIPathSegment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element created by a master element. As a REST resource it lies below its master, named by
 * its object ID.
 */
public interface SlaveCapable extends Identifiable, RQLSlave {

	/** The master that created the element; null once it is detached from it. */
	@Nullable
	MasterCapable getMaster();

	/** What the master says against killing this slave; nothing without a master or on its request. */
	@NotNull
	default Optional<List<MediaBlock>> getSlaveKillRejectingReasons() {
		MasterCapable master = getMaster();
		if (master == null || MasterSlaveUtil.isKilledOnMasterRequest(this)) {
			return Optional.empty();
		}
		return master.getSlaveKillRejectingReasons(false);
	}

	/** Kills this slave because its master (if any) asks so; the master's objections don't apply. */
	default void doKillOnMasterRequest(@Nullable MasterCapable master) {
		MasterSlaveUtil.killOnMasterRequest(this);
	}

	@Override
	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(Long.toString(getObjectID()));
	}

	/** The master; null once the element is detached from it. */
	@Override
	default Resource getParentResource() {
		return getMaster();
	}
}
