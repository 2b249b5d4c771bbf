/*
 * Declares the persistent element type of the consolidation area tree, combining hierarchy,
 * description and booking-optimization roles. Its default method climbs the parent chain to find
 * the owning Group.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api;

import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ParentUpdateOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;

import ln.imdb.Persistent;

@Persistent
public interface ConsolidationAreaElement extends ConsolidatableElement<ConsolidationAreaElement>, RQLConsolidationAreaElement,
    DescriptionSupportHolder, RQLHierarchyElement, BookingEntryOptimizationDetailHandler, ParentUpdateOptimizationDetailHandler{

    String NAMESPACE_CONSOLIDATION_AREA_ELEMENT = "namespaceConsolidationAreaElement";

    /**
     * Returns this element itself when it is a Group, and otherwise follows getParent until it
     * reaches one. For example, a unit under a folder under a group takes two steps. This relies
     * on a Group being on the chain.
     */
    default Group getGroup(){
        ConsolidationAreaElement currentElement = this;
        while(!(currentElement instanceof Group)){
            currentElement = currentElement.getChildParentSupport().getParent();
        }
        return (Group) currentElement;
    }
}
