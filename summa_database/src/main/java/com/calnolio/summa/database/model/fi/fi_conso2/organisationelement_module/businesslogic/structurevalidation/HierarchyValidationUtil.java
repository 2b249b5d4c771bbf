/*
 * Collects and counts the elements found below a consolidatable element in its child/parent tree,
 * and checks a presentation type against an element's workspace type. getChildrenIterator is the
 * core: it wraps the element in a Tree whose children come from each node's ChildParentSupport,
 * hands it to IteratorUtil.getTreeIterator, and can then keep only nodes of one exact class. The
 * OID collectors and countChildren all build on that iterator, so the SearchLevel passed in
 * decides how deep the walk goes for every one of them.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HierarchyValidationUtil {

    private HierarchyValidationUtil() {
        // Throwing here, rather than only making the constructor private, makes even reflective
        // instantiation of this static helper fail.
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Returns the object IDs of the financial units that business-unit and consolidation-unit
     * reference nodes below the element point at; two references to the same unit put its ID in
     * the list twice.
     */
    public static List<Long> getAllOriginalFinancialUnitOIDsRefByChild(OrganisationElement organisationElement, SearchLevel searchLevel) {

        List<Long> financialUnitOIDs = new ArrayList<>();

        // Both searches go over the same tree and are chained into one iterator, so the results of
        // both reference classes land in a single list.
        Iterator referenceIter = new IteratorUtil.MultipleIterator(new Iterator[]{
                getChildrenIterator(organisationElement, PersistentBusinessUnitReference.class, searchLevel),
                getChildrenIterator(organisationElement, PersistentConsolidationUnitReference.class, searchLevel)
        });

        while (referenceIter.hasNext()) {
            // Every node that passed the class filter is one of the two reference classes, so the
            // cast to FinancialUnitReference holds, and the ID is taken from the referenced target
            // rather than from the reference itself.
            financialUnitOIDs.add(((FinancialUnitReference) referenceIter.next()).getTarget().getObjectID());
        }

        return financialUnitOIDs;
    }

    /**
     * Like the method above, but it collects the IDs of the business and consolidation unit nodes
     * themselves instead of following references.
     */
    public static List<Long> getAllOriginalFinancialUnitOIDs(ReferenceTarget organisationElement, SearchLevel searchLevel) {
        List<Long> financialUnitOIDs = new ArrayList<>();

        Iterator referenceIter = new IteratorUtil.MultipleIterator(new Iterator[]{
                getChildrenIterator((ConsolidatableElement) organisationElement, PersistentBusinessUnit.class, searchLevel),
                getChildrenIterator((ConsolidatableElement) organisationElement, PersistentConsolidationUnit.class, searchLevel)
        });

        while (referenceIter.hasNext()) {
            financialUnitOIDs.add(((FinancialUnit) referenceIter.next()).getObjectID());
        }

        return financialUnitOIDs;
    }

    public static int countChildren(ConsolidatableElement ce, Class searchedType, SearchLevel searchLevel) {
        // A null searchedType counts every node the tree walk yields.
        return IteratorUtil.getIterationCount(getChildrenIterator(ce, searchedType, searchLevel));
    }

    /**
     * The anonymous Tree is rebuilt on each call and captures the arguments, so the walk reflects
     * the tree as it is when the iterator is advanced; how nodes are visited is left to
     * IteratorUtil.getTreeIterator.
     */
    public static Iterator<ConsolidatableElement> getChildrenIterator(ConsolidatableElement consolidatableElement, @Nullable Class searchedClazz, SearchLevel searchLevel) {
        Iterator<ConsolidatableElement> childIterator = IteratorUtil.getTreeIterator(new Tree<ConsolidatableElement>() {
            @Override
            public ConsolidatableElement getRoot() {
                return consolidatableElement;
            }

            @Override
            public Iterator<? extends ConsolidatableElement> getChildren(ConsolidatableElement node) {
                Iterator<ConsolidatableElement> childIter = node.getChildParentSupport().getChildIterator();
                // Only this level filters: ALL_RETROGRADE_LEVEL and ORIGINAL_STRUCTURE both get
                // each node's children unchanged here.
                if (searchLevel == SearchLevel.ONLY_CURRENT_RETROGRADE_LEVEL) {
                    return new IteratorUtil.FilterIterator<ConsolidatableElement>(childIter) {
                        @Override
                        public boolean accept(ConsolidatableElement node) {
                            // A FinancialAreaReference child is neither yielded nor expanded, so
                            // nothing below it is reached at this level.
                            return !(node instanceof FinancialAreaReference);
                        }
                    };
                }
                return childIter;
            }
        });

        // Without a class the caller receives every walked node.
        if (searchedClazz == null) {
            return childIterator;
        }

        return new IteratorUtil.FilterIterator<ConsolidatableElement>(childIterator) {
            @Override
            public boolean accept(ConsolidatableElement node) {
                // Compares exact runtime classes, so a subclass of searchedClazz does not match.
                return Util.equals(node.getClass(), searchedClazz);
            }
        };
    }

    public static void validatePresentationType(@NotNull OrganisationElementReference ce, PresentationType desiredType) {
        // The workspace types allowed for the wanted presentation type come from the type itself,
        // and the one in force is taken from the reference's target, not from the reference.
        List<?> allowedWorkspaceTypes = Arrays.asList(desiredType.getConsolidatableWorkspaceType());
        Object ceType = ConsolidatableElementServerUtil.getConsolidatableWorkspaceType(ce.getTarget());
        // A target whose workspace type is not in the allowed list aborts with
        // IllegalArgumentException.
        if (!allowedWorkspaceTypes.contains(ceType)) {
            throw new IllegalArgumentException("snh: The Presentation Type '" + desiredType.toString() + "' is not allowed for " + ce.getClass().getName());
        }
    }

    public enum SearchLevel {
        ONLY_CURRENT_RETROGRADE_LEVEL, ALL_RETROGRADE_LEVEL, ORIGINAL_STRUCTURE
    }

}
