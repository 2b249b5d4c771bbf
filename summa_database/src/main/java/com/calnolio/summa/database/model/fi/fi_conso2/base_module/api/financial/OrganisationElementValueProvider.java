/*
 * Combines FinancialValueHolder and OrganisationElement into one type and adds no members of its
 * own.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

public interface OrganisationElementValueProvider extends FinancialValueHolder, OrganisationElement {

}
