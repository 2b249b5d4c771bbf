/*
 * Collects organisation elements of a chosen level from an element tree into a collection the
 * caller supplies. Each constant applies its own selection rule and checks access for its
 * candidates through the current SecurityManager, using a permission built from the element's
 * object ID. This keeps only the given element, AccountingArea walks folders and groups looking
 * for accounting-area references, and Leaf descends to childless nodes looking for profit-center
 * references. Elements are only appended, so repeated calls with one collection accumulate results
 * across several root elements.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collection;
import java.util.List;

/**
 * An enumeration capable of getting entities of the respective level out of a given organisation element.
 */
public enum ConsolidationElementLevel {
    /**
     * Only this element itself is used, if it holds financial values and is accessible.
     */
    This {
        @Override
        public void fillConsolidationElements(OrganisationElement aOrganisationElement,
                        Collection<OrganisationElement> aElements)
        {
            // The permission is checked before the instanceof test, so it is evaluated even for
            // elements that are not FinancialValueHolders and are rejected anyway.
            if (SecurityManager.current().hasPermission(
                  SummaPermissions.createOrganizationElementAccessPermission(aOrganisationElement.getObjectID(),
                                                                             false))
                    && aOrganisationElement instanceof FinancialValueHolder) {
                aElements.add(aOrganisationElement);
            }
        }
    },
    /**
     * Collects all accessible accounting areas found in this element and its folders and groups.
     */
    AccountingArea {
        @Override
        public void fillConsolidationElements(OrganisationElement aOrganisationElement,
                        Collection<OrganisationElement> aElements)
        {
            // These types end the walk: they are neither added nor descended into, so nothing
            // below them is collected. Types matched by no branch are ignored in the same way.
            if (aOrganisationElement instanceof BusinessUnitGroupReference
                  || aOrganisationElement instanceof BusinessUnitGroupIndividual
                  || aOrganisationElement instanceof BusinessUnitReference
                  || aOrganisationElement instanceof OrganisationSubTotal) {
                return;
            } else if (aOrganisationElement instanceof AccountingAreaReference) {
                // An accounting-area reference is a terminal match: it is added only if
                // accessible, and its children are never visited.
                if (SecurityManager.current().hasPermission(
                      SummaPermissions.createOrganizationElementAccessPermission(aOrganisationElement.getObjectID(),
                                                                                 false))) {
                    aElements.add(aOrganisationElement);
                }
            } else if (aOrganisationElement instanceof OrganisationFolder
                  || aOrganisationElement instanceof OrganisationGroup) {
                // The raw cast treats every child as an OrganisationElement without any check at
                // this point.
                List<OrganisationElement> aSubElements = (List<OrganisationElement>) (List) aOrganisationElement
                        .getChildParentSupport().getSortableChildren();
                for (OrganisationElement aSubElement : aSubElements) {
                    // Recursion stays on the same constant and goes depth first, so elements are
                    // added in tree order, following the order of getSortableChildren.
                    fillConsolidationElements(aSubElement, aElements);
                }
            }
        }
    },
    /**
     * Collects all accessible profit centers among the leaves below this element.
     */
    Leaf {
        @Override
        public void fillConsolidationElements(OrganisationElement aOrganisationElement,
                        Collection<OrganisationElement> aElements)
        {
            List<OrganisationElement> aSubElements = (List<OrganisationElement>) (List) aOrganisationElement
                    .getChildParentSupport().getSortableChildren();
            // Any node with children is descended into whatever its type, and the node itself is
            // neither checked for access nor added. Only childless nodes become candidates.
            if (!aSubElements.isEmpty()) {
                for (OrganisationElement aSubElement : aSubElements) {
                    fillConsolidationElements(aSubElement, aElements);
                }
            } else {
                // For example, a folder holding an accessible profit-center reference and an empty
                // subfolder yields only the reference. The empty subfolder is reached as a leaf
                // but fails the instanceof test.
                if (aOrganisationElement instanceof ProfitCenterReference
                      && SecurityManager.current().hasPermission(
                      SummaPermissions.createOrganizationElementAccessPermission(aOrganisationElement.getObjectID(),
                                                                                 false))) {
                    aElements.add(aOrganisationElement);
                }
            }
        }
    };

    /**
     * Fills the collection of entities with all entities of this level, which are sub-entities of the given entity.
     * 
     * @param aOrganisationElement the entity which has to be analyzed
     * @param aElements the collection all found elements are added to
     */
    public abstract void fillConsolidationElements(OrganisationElement aOrganisationElement,
                    Collection<OrganisationElement> aElements);
}
