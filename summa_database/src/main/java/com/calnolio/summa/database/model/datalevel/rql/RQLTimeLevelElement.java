package com.calnolio.summa.database.model.datalevel.rql;

import calnolio.api.rest.Resource;

/**
 * A {@link Resource} that is a specific time level element. 
 */
public interface RQLTimeLevelElement extends Resource {

}
