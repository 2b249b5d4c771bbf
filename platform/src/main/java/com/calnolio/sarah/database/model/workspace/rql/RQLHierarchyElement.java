package com.calnolio.sarah.database.model.workspace.rql;

import calnolio.api.rest.Resource;

/**
 * A resource that is an element of a workspace hierarchy.
 */
public interface RQLHierarchyElement extends Resource {
}
