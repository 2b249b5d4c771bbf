package com.calnolio.sarah.database.model.master_slave.rql;

import calnolio.api.rest.Resource;

/**
 * The REST resource of a master element.
 */
public interface RQLMaster extends Resource {

	/** The object ID of the master element behind the resource. */
	long getObjectID();
}
