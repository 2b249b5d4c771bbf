/*
 * Describes an organisation element reference whose target is quote dependent, and which also
 * exposes a target financial area.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;

public interface FinancialUnitGroupReference<T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends QuoteDependentReferenceTarget>
        extends OrganisationElementReference<T_AREA, T_TARGET> {

    FinancialArea getTargetFinancialArea();

}
