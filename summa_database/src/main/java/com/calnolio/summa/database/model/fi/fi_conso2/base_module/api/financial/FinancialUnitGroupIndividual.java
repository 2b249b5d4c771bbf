/*
 * Describes an organisation element that provides values, supports caching activation, and names a
 * target financial area.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

public interface FinancialUnitGroupIndividual extends OrganisationElement, OrganisationElementValueProvider,
ValueCachingActivatable {

    FinancialArea getTargetFinancialArea();

}
