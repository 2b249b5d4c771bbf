package com.calnolio.sarah.database.model.workspace.rql;

import calnolio.api.rest.Resource;

/**
 * A resource whose children form a hierarchy of the given workspace element.
 */
public interface RQLHierarchy<T> extends Resource {
}
