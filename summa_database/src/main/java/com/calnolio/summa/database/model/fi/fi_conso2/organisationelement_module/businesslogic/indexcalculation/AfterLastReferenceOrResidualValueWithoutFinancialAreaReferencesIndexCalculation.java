/*
 * Singleton strategy that places a new child after the leading run of references and residual
 * values, where a FinancialAreaReference ends that run. The hint is the position of the first
 * child that breaks the run.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.StructureUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the Index, if the new child is placed after the last Reference or ResidualValue and before the first FinancialAreaReference.
 */
public enum AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation implements IndexCalculation {
    INSTANCE;

    @Override @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children) {
        ChildIndexStructureChangeHint childIndexStructureChangeHint = null;
        int childCounter = 0;
        for (OrganisationElement reference : children) {
            // A child is skipped if it is a residual value, or if StructureUtil counts it as a
            // reference and it is not a FinancialAreaReference. The first child that meets neither
            // condition stops the loop.
            if ((StructureUtil.isReference(reference) && !(reference instanceof FinancialAreaReference))
                    || reference instanceof FinancialUnitResidualValue) {
                childCounter++;
                continue;
            }
            // For example, [reference, area reference, reference] stops at the area reference,
            // giving the hint 1. When every child is skipped or the list is empty, the hint stays
            // null.
            childIndexStructureChangeHint = new ChildIndexStructureChangeHint(childCounter);
            break;
        }
        return childIndexStructureChangeHint;
    }
}
