package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import calnolio.api.rest.Resource;

/**
 * marks all resources which can be used as source for organisation references to organisation elements.
 */
public interface RQLOrganisationReferenceSource extends Resource {
}
