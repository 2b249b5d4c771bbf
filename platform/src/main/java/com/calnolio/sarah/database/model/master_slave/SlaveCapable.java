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

	/** Why the element can't be killed now; empty where it can. */
	@NotNull
	Optional<List<MediaBlock>> getKillRejectingReasons();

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
