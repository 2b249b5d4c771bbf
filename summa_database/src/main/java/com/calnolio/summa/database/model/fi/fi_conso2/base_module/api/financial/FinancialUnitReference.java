/*
 * Combines a profit-center reference with child-parent support over OrganisationElement and with
 * ConsolidatableElementWithoutChildren. It declares no members of its own, so implementers get the
 * full contract only from these parent types.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElementWithoutChildren;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

public interface FinancialUnitReference<T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends ProfitCenter>
        extends ProfitCenterReference<T_AREA, T_TARGET>, ChildParentSupportHolder<OrganisationElement>,
        ConsolidatableElementWithoutChildren {
}
