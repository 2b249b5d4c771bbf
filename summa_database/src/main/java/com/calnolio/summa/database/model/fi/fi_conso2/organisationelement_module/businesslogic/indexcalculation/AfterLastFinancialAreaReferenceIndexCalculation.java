/*
 * Singleton strategy that proposes placing a new child directly after the last
 * FinancialAreaReference among the given children. It returns null, letting the next strategy or
 * the caller's fallback decide, when there is no such reference or when it is already the last
 * child.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the Index, if the new child is placed after the last financialArea Reference.
 */
public enum AfterLastFinancialAreaReferenceIndexCalculation implements IndexCalculation {
    INSTANCE;

    @Override @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children) {

        int indexLastFinancialAreaReference = getIndexOfLastFinancialAreaReference(children);
        // For example, with children [group, area reference, group] the last reference sits at 1,
        // giving the hint 2. With [group, area reference], newIndex 2 is not below the size of 2,
        // so the result is null.
        if (indexLastFinancialAreaReference > -1) {
            int newIndex = indexLastFinancialAreaReference + 1;
            if (newIndex < children.size()) {
                return new ChildIndexStructureChangeHint(newIndex);
            }
        }
        return null;
    }

    /**
     * Scans the whole list and overwrites the match each time, so the last FinancialAreaReference
     * wins. The result is -1 for an empty list or a list with none.
     */
    static protected int getIndexOfLastFinancialAreaReference(List<OrganisationElement> children) {
        int lastIndex = -1;
        for (int i = 0; i < children.size(); i++) {
            OrganisationElement reference = children.get(i);
            if (reference instanceof FinancialAreaReference) {
                lastIndex = i;
            }
        }
        return lastIndex;
    }
}
