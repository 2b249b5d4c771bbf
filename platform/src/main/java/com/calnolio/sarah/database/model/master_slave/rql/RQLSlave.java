package com.calnolio.sarah.database.model.master_slave.rql;

import calnolio.api.rest.Resource;

/**
 * The REST resource of a slave element.
 */
public interface RQLSlave extends Resource {
}
