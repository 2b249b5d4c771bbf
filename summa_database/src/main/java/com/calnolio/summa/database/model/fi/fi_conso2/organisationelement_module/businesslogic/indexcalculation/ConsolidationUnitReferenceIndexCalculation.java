/*
 * Strategy that points at the first ConsolidationUnitReference whose target carries a given
 * consolidation dimension element. It returns null when no child matches.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

import java.util.List;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the index of the ConsolidationUnitReference whose target has the given ConsolidationDimensionElement.
 */
public final class ConsolidationUnitReferenceIndexCalculation implements IndexCalculation {

    /**
     * The element compared, through Util.equals, with each reference target's dimension element.
     */
    private final ConsolidationDimensionElement consolidationDimensionElement;


    public ConsolidationUnitReferenceIndexCalculation(@NotNull ConsolidationDimensionElement consolidationDimensionElement) {
        this.consolidationDimensionElement = consolidationDimensionElement;
    }

    /**
     * Children are checked in list order, so the first match wins even when several references
     * share the element. Each matching reference must have a non-null target, because getTarget is
     * dereferenced directly.
     */
    @Override @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children) {
        int i = 0;
        while (i < children.size()) {
            OrganisationElement structureElement = children.get(i);
            if (structureElement instanceof ConsolidationUnitReference
                    && Util.equals(((ConsolidationUnitReference) structureElement).getTarget().getConsolidationDimensionElement(), consolidationDimensionElement)) {
                return new ChildIndexStructureChangeHint(i);
            }
            i++;
        }

        return null;
    }
}
