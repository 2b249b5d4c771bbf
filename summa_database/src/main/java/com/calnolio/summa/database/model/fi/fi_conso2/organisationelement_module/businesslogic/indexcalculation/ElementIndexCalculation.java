package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The new Index is the current index of the element. If the element is placed at the last index,
 * its new index is -1. If the element is not contained in the list, an IllegalArgumentException is thrown.
 */
public final class ElementIndexCalculation implements IndexCalculation {

    private final OrganisationElement organisationElement;

    public ElementIndexCalculation(OrganisationElement organisationElement) {
        this.organisationElement = organisationElement;
    }

    /**
     * Membership is tested with equals before the stored index is read, so an unknown element
     * fails fast.
     */
    @Override @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children) {

        if (!children.contains(organisationElement)) {
            throw new IllegalArgumentException("snh: child not contained in children!");
        }

        int newIndex = -1;
        // The index comes from the element's child-parent support, not from its position in this
        // list; the two are expected to agree.
        int currentIndex = organisationElement.getChildParentSupport().getChildIndex();

        // The last position maps to -1, which is the same value calculateIndex uses for appending.
        // For example, with size 4, index 3 gives -1 and index 1 gives 1.
        if (currentIndex == (children.size() - 1)) {
            return new ChildIndexStructureChangeHint(newIndex);
        }
        return new ChildIndexStructureChangeHint(currentIndex);
    }
}
