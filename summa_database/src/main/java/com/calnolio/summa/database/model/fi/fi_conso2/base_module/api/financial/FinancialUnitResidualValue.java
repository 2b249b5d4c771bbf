/*
 * Describes a residual-value element in the organisation tree that has child-parent support,
 * caching activation, RQL capability and a description. Its name can be set, and it is tied to a
 * financial area.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.ResidualValueRQLCapable;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Compensates the intermediate level of a structural change up to the last common element.
 */
public interface FinancialUnitResidualValue extends OrganisationElement, ChildParentSupportHolder<OrganisationElement>,
ValueCachingActivatable, ResidualValueRQLCapable, DescriptionSupportHolder {

    void setName(NameData nameData);

    /**
     * Declared non-null, so every residual value must belong to a financial area.
     */
    @NotNull
    FinancialArea getFinancialArea();

}
