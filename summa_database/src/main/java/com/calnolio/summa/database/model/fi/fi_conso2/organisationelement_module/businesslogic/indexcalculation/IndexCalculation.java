/*
 * Strategy contract for choosing where a child goes among its sortable siblings, together with a
 * static helper that chains several strategies. Each strategy either proposes a
 * ChildIndexStructureChangeHint or returns null to pass the choice on.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for calculiating the index for an organisationElement
 */
public interface IndexCalculation {

    /**
     * The list comes from the child's child-parent support and is handed unchanged to each
     * strategy in argument order. When no strategy answers, or none is passed, the hint -1 is
     * returned, which the strategies above also leave to this fallback when a child should go
     * last.
     */
    @NotNull static ChildIndexStructureChangeHint calculateIndex(@NotNull OrganisationElement child, @NotNull IndexCalculation... indexCalculations) {
        List<OrganisationElement> children = child.getChildParentSupport().getSortableChildren();
        ChildIndexStructureChangeHint indexChange = null;

        // the first calculation that yields a hint wins
        for (IndexCalculation indexCalculation : indexCalculations) {
            indexChange = indexCalculation.calculate(children);
            if (indexChange != null) {
                break;
            }
        }
        if (indexChange == null) {
            indexChange = new ChildIndexStructureChangeHint(-1);
        }

        return indexChange;
    }

    /**
     * Returns null when this strategy has no opinion, so the chain in calculateIndex tries the
     * next one.
     */
    @Nullable public ChildIndexStructureChangeHint calculate(@NotNull List<OrganisationElement> children);

}
