package com.calnolio.sarah.database.model.tree.rql;

import calnolio.api.rest.Resource;

/**
 * A resource that is an element of a directory tree.
 */
public interface RQLDirectoryElement extends Resource {
}
