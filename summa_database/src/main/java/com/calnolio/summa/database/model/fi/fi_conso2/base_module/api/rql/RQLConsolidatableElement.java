package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.rql;

import calnolio.api.rest.Resource;

/**
 * Marks consolidatable elements that are available as RQL resources.
 *
 */
public interface RQLConsolidatableElement extends Resource {
}
