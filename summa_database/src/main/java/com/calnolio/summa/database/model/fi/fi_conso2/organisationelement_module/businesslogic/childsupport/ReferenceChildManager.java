package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;

import java.util.Set;

/**
 * Interface class to instantiate snapshot object graph correctly
 */

public interface ReferenceChildManager<T extends ConsolidatableElement<T>>
{
    /**
     * Adds a child for the given element.
     *
     * @param addElement              the element with added element
     */
    void targetChildAdd(T addElement);


    /**
     * Removes a child for the given element.
     *
     * @param removeElement           the element with removed element
     * @param hints                   structure changed hints
     */
    void targetChildRemoved(T removeElement, Set<OptionalStructureChangeHint> hints);


    /**
     * Performs the given movement transforming the original tree.
     *
     * @param elementToMove           element which is moved
     * @param newParentElement        element which is newParent
     * @param hints                   structure changed hints
     */
    void targetChildMoved(T elementToMove, T newParentElement, Set<OptionalStructureChangeHint> hints);


    /**
     * Returns the support that keeps the reference children in step with the original tree. The
     * raw return type leaves its element type unchecked against T.
     */
    ReferenceChildSupport getReferenceChildSupport();
}
