/*
 * Places a consolidatable element in a structure list by pairing the list's references, in order,
 * with the sortable children of the element's own parent. The k-th reference found, or the k-th
 * residual value linked through RetrogradeServerUtil to a ConsolidationUnitReference, is compared
 * with the k-th parent child. The element's hint is the position where it matches.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.StructureUtil;

import java.util.List;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the new index of a ConsolidatableElement in the struture.
 */
public final class PrimaryHierarchyIndexCalculation<T extends ConsolidatableElement<T>> implements IndexCalculation {

    /**
     * The element whose position among its parent's sortable children is matched against
     * references in the structure list.
     */
    private final T consolidatableElement;

    public PrimaryHierarchyIndexCalculation(@NotNull T consolidatableElement) {
        this.consolidatableElement = consolidatableElement;
    }

    @Override @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children) {
        // Indexed by referenceCounter, so this list must hold at least as many entries as the
        // references counted before a match, or get throws IndexOutOfBoundsException.
        List<T> sortableAreadChildren = consolidatableElement.getChildParentSupport().getParent().getChildParentSupport().getSortableChildren();
        int startIndex = -1;
        // Zero-based count of matched references seen so far, with -1 meaning none yet. After the
        // loop, referenceCounter + 1 is the number of references counted.
        int referenceCounter = -1;
        for (int i = 0; i < children.size(); i++) {
            OrganisationElement structureElement = children.get(i);
            if (StructureUtil.isReference(structureElement)) {
                referenceCounter++;
                if (Util.equals(sortableAreadChildren.get(referenceCounter), consolidatableElement)) {
                    startIndex = i;
                    break;
                }
            } else if (structureElement instanceof FinancialUnitResidualValue) {
                // A residual value counts as a reference only when it is linked to a
                // ConsolidationUnitReference.
                ConsolidationUnitReference consolidationUnitReference = RetrogradeServerUtil.findConsolidationUnitReference((FinancialUnitResidualValue) structureElement);
                if (consolidationUnitReference != null) {
                    referenceCounter++;
                    if (Util.equals(sortableAreadChildren.get(referenceCounter), consolidatableElement)) {
                        startIndex = i;
                        break;
                    }
                } else if (referenceCounter > -1) { // afterLastReference
                    startIndex = i;
                    break;
                }

            }
        }

        ChildIndexStructureChangeHint indexStructureChangeHint = null;
        if (startIndex != -1) {
            indexStructureChangeHint = new ChildIndexStructureChangeHint(startIndex);
        } else if (referenceCounter > -1 && referenceCounter + 1 < children.size()) {
            indexStructureChangeHint = new ChildIndexStructureChangeHint(referenceCounter + 1);
        }

        return indexStructureChangeHint;
    }
}
