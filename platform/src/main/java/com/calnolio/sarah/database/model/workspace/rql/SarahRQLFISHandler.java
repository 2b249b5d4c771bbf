package com.calnolio.sarah.database.model.workspace.rql;

import calnolio.api.rest.Resource;

/**
 * The REST children every model offers below its root.
 */
public interface SarahRQLFISHandler {

	/** The resource listing the attributable types a name and attribute search may ask for. */
	Resource getRequestedAttributeType();
}
