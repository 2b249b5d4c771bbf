/*
 * Narrows the target of an organisation element reference to a ProfitCenter and declares getTarget
 * again as non-null with that type.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;

import org.jetbrains.annotations.NotNull;

public interface ProfitCenterReference<T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends ProfitCenter>
        extends OrganisationElementReference<T_AREA, T_TARGET> {
    @Override
    @NotNull
    T_TARGET getTarget();

}
