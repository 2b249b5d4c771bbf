/*
 * Singleton strategy that places a new child right after the leading run of references and
 * residual values, at the first child that is neither.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.StructureUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the index, if the new child is placed after the last Reference or ResidualValue.
 */
public enum AfterLastReferenceOrResidualValueIndexCalculation implements IndexCalculation {
    INSTANCE;

    /**
     * The counter equals the current position, so the hint is the first non-matching child's
     * index. For example, [reference, residual value, group] gives 2. Only the leading run counts:
     * references after that first other child are ignored. An empty list, or one made only of
     * references and residual values, gives null.
     */
    @Override @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children) {
        int childCounter = 0;
        for (OrganisationElement reference : children) {
            if (!StructureUtil.isReference(reference) && !(reference instanceof FinancialUnitResidualValue)) {
                return new ChildIndexStructureChangeHint(childCounter);
            }
            childCounter++;
        }
        return null;
    }
}
