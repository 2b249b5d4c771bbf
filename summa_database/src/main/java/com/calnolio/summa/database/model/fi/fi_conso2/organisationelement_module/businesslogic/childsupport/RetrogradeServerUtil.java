/*
 * Static helpers that walk a tree of organisation elements through the parent and child links of
 * getChildParentSupport and work out retrograde levels, which are formed by FinancialAreaReference
 * elements nested inside each other. findFinancialAreaReferenceInScope finds the nearest reference
 * at or above an element. findRetrogradeLevel and countFinancialAreaReferenceParents turn that
 * reference's nesting into a level number. The sub-level iterators filter a reference's direct
 * children. The set methods gather ConsolidationDimensionElements from the current area and from
 * same-dimension sub-levels and intersect them. No state is kept between calls, and the class
 * cannot be instantiated.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.HierarchyValidationUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains helper methods for retrograde entries.
 */
public final class RetrogradeServerUtil {

    /**
     * Throws even when reached through reflection, so the class is only ever used through its
     * static methods.
     */
    private RetrogradeServerUtil() {
        throw new UnsupportedOperationException("snh: don't do it");
    }

    /**
     * True for a null element and for an element with no parent (a root), because parent stays
     * null in both cases; otherwise true only when the parent is a group or a folder, so a child
     * of a FinancialAreaReference gives false.
     */
    public static boolean isDirectElement(@Nullable OrganisationElement element) {
        OrganisationElement parent = (element != null) ? element.getChildParentSupport().getParent_2() : null;
        return (parent == null || parent instanceof OrganisationGroup || parent instanceof OrganisationFolder);
    }

    @Nullable
    public static OrganisationElement findDirectElement(@Nullable OrganisationElement element) {
        if (element == null) {
            return null;
        }

        // walks up the parents until an element directly below a group, a folder or the root is found
        if (isDirectElement(element)) {
            return element;
        }
        // The recursion ends at the latest at the root, where getParent_2 returns null and
        // isDirectElement answers true; its depth equals the number of ancestors passed.
        return findDirectElement(element.getChildParentSupport().getParent_2());
    }

    /**
     * findRetrogradeLevel returns -1 both when no reference is in scope and when a top-level
     * reference has no nested references, so both cases count as not retrograde.
     */
    public static boolean isRetrogradeElement(@Nullable OrganisationElement element) {
        return findRetrogradeLevel(element) > -1;
    }

    /**
     * Finds the ConsolidationUnitReference that *should* be child of the given FinancialUnitResidualValue.
     */
    @Nullable
    public static ConsolidationUnitReference findConsolidationUnitReference(@NotNull FinancialUnitResidualValue residualValue) {
        // The cast assumes the residual value object also implements ChildParentSupportHolder. The
        // first ConsolidationUnitReference in child iteration order wins, and null comes back when
        // there is none.
        Iterator<OrganisationElement> it = ((ChildParentSupportHolder) residualValue).getChildParentSupport().getChildIterator();
        while (it.hasNext()) {
            OrganisationElement child = it.next();
            if (child instanceof ConsolidationUnitReference) {
                return (ConsolidationUnitReference) child;
            }
        }
        return null;
    }

    @Nullable
    public static ConsolidationDimensionElement findConsolidationDimensionElement(@NotNull FinancialUnitResidualValue residualValue) {
        // Unlike findConsolidationUnitReference, storno references are also accepted, and
        // whichever of the two kinds comes first in child order supplies the element through its
        // target.
        Iterator<OrganisationElement> it = ((ChildParentSupportHolder) residualValue).getChildParentSupport().getChildIterator();
        while (it.hasNext()) {
            OrganisationElement child = it.next();
            if (child instanceof ConsolidationUnitReference) {
                return ((ConsolidationUnitReference) child).getTarget().getConsolidationDimensionElement();

            } else if (child instanceof ConsolidationUnitStornoReference) {
                return ((ConsolidationUnitStornoReference) child).getTarget().getConsolidationDimensionElement();
            }
        }
        return null;
    }

    /**
     * Example: a reference whose parent is a reference under a group yields 1, and a top-level
     * reference with at least one reference child yields 0.
     */
    public static int findRetrogradeLevel(@Nullable OrganisationElement element) {
        FinancialAreaReference far = findFinancialAreaReferenceInScope(element);
        if (far == null) {
            return -1;
        }
        // A reference parent means this is a nested level, so the level is the length of the
        // reference chain above it and is at least 1.
        if (((ChildParentSupportHolder) far).getChildParentSupport().getParent_2() instanceof FinancialAreaReference) {
            return countFinancialAreaReferenceParents(far);
        }
        // A top-level reference is level 0 only when retrograde sub-levels hang below it;
        // otherwise it is plain, and -1 is returned.
        return (findSubRetrogradeFinancialAreaFinancialAreaReferences(far).hasNext()) ? 0 : -1;
    }

    /**
     * Counts only the unbroken run of FinancialAreaReference ancestors directly above; the loop
     * stops at the first other element or at null, since null fails instanceof. Example:
     * reference, under reference, under reference, under folder gives 2.
     */
    public static int countFinancialAreaReferenceParents(@NotNull FinancialAreaReference far) {
        OrganisationElement oe = far;
        int counter = 0;
        while ((oe = oe.getChildParentSupport().getParent_2()) instanceof FinancialAreaReference) {
            counter++;
        }
        return counter;
    }

    public static boolean hasRetrogradeSubLevels(@Nullable OrganisationElement element) {
        if (element == null) {
            return false;
        }
        // far may be null here; findSubRetrogradeFinancialAreaFinancialAreaReferences then returns
        // an empty iterator, so the answer is false. Only direct children of far are checked.
        FinancialAreaReference far = findFinancialAreaReferenceInScope(element);
        return findSubRetrogradeFinancialAreaFinancialAreaReferences(far).hasNext();
    }

    /**
     * Finds the first FinancialAreaReference belonging to the element.
     */
    @Nullable
    public static FinancialAreaReference findFinancialAreaReferenceInScope(@Nullable OrganisationElement element) {
        if (element == null) {
            return null;
        }
        // An element that is itself a reference is its own scope, so a nested reference reports
        // itself and not the one above it.
        if (element instanceof FinancialAreaReference) {
            return (FinancialAreaReference) element;
        }

        OrganisationElement parent = element;
        // Walks upward until the root, returning the closest enclosing reference and not the
        // top-level one.
        while ((parent = parent.getChildParentSupport().getParent_2()) != null) {
            if (parent instanceof FinancialAreaReference) {
                return (FinancialAreaReference) parent;
            }
        }
        return null;
    }

    @NotNull
    public static Iterator<FinancialAreaReference> findSubRetrogradeFinancialAreaFinancialAreaReferences(@Nullable FinancialAreaReference parent) {
        // Only direct children are looked at, so references nested two or more levels deep are not
        // returned.
        if (parent == null) {
            return IteratorUtil.getEmptyIterator();
        }
        return new IteratorUtil.TypeFilterIterator<FinancialAreaReference, OrganisationElement>(((ChildParentSupportHolder) parent).getChildParentSupport().getChildIterator()) {
            @Override
            public FinancialAreaReference filter(OrganisationElement element) {
                // Any child that is not a FinancialAreaReference is mapped to null here, which is
                // how other children are left out.
                return (element instanceof FinancialAreaReference) ? (FinancialAreaReference) element : null;
            }
        };
    }

    @NotNull
    public static Iterator<FinancialAreaReference> findSubFinancialAreaReferencesWithSameConsolidationDimension(@Nullable FinancialAreaReference parent) {
        // Without a consolidation area as target there is no dimension to compare against, so
        // nothing is returned.
        if (parent == null || !(parent.getTarget() instanceof PersistentConsolidationArea)) {
            return IteratorUtil.getEmptyIterator();
        }
        // The parent's dimension is looked up once and captured by the filter below, instead of
        // being looked up again for each child.
        final ConsolidationDimension consolidationDimension = ((PersistentConsolidationArea) parent.getTarget()).findConsolidationDimension();
        return new IteratorUtil.FilterIterator<FinancialAreaReference>(findSubRetrogradeFinancialAreaFinancialAreaReferences(parent)) {
            @Override
            public boolean accept(FinancialAreaReference element) {
                // Keeps a direct sub-level reference only when the dimension of its target
                // consolidation area equals the parent's, compared with Util.equals.
                return Util.equals(((PersistentConsolidationArea) element.getTarget()).findConsolidationDimension(),
                        consolidationDimension);
            }
        };
    }

    /**
     * Calculates all CDEs of all FinancialUnitReferences in sublevels with the same consolidation dimension.
     *
     * @param current is a FinancialAreaReference of the current level.
     * @return a Set of ConsolidationDimensionElements.
     */
    @NotNull
    public static Set<ConsolidationDimensionElement> calculateAllConsolidationDimensionElementsFromSubLevels(@Nullable FinancialAreaReference current) {
        // A null current also ends here, because findFinancialAreaReferenceInScope(null) gives
        // null and the level is -1.
        if (!isRetrogradeElement(current)) {
            return Collections.emptySet();
        }
        final Set<ConsolidationDimensionElement> cdes = new HashSet<ConsolidationDimensionElement>();
        // Every financial unit of every matching sub-level area is cast to ConsolidationUnit. The
        // HashSet drops repeated elements, so an element shared by several sub-levels appears
        // once.
        IteratorUtil.buildStream(findSubFinancialAreaReferencesWithSameConsolidationDimension(current))
                .map(far -> (FinancialArea) far.getTarget())
                .flatMap(fa -> IteratorUtil.buildStream(fa.getAllFinancialUnits()))
                .map(fu -> (ConsolidationUnit) fu)
                .forEach(cu -> {
                    ConsolidationDimensionElement value = cu.getConsolidationDimensionElement();
                    cdes.add(value);
                });
        return cdes;
    }

    /**
     * Calculates all CDEs of all ConsolidationUnits within the following FinancialArea of the given FinancialAreaReference.
     *
     * @param current is a FinancialAreaReference of the current level.
     * @return a Set of ConsolidationDimensionElements.
     */
    @NotNull
    public static Set<ConsolidationDimensionElement> calculateAllConsolidationDimensionElements(@Nullable FinancialAreaReference current) {
        if (current == null || !isRetrogradeElement(current)) {
            return Collections.emptySet();
        }

        final Set<ConsolidationDimensionElement> cdes = new HashSet<ConsolidationDimensionElement>();
        // Only the units of current's own target area are read, not those of sub-levels.
        IteratorUtil.buildStream(((FinancialArea) current.getTarget()).getAllFinancialUnits())
                .map(fu -> (ConsolidationUnit) fu)
                .forEach(cu -> {
                    ConsolidationDimensionElement value = cu.getConsolidationDimensionElement();
                    cdes.add(value);
                });
        return cdes;
    }

    /**
     * Calculates the intersection of all Consolidation Dimension Elements from the current retrograde level
     * and all Consolidation Dimension Elements from sublevels.
     *
     * @param current is a FinancialAreaReference of the current level.
     * @return a Set of ConsolidationDimensionElements.
     */
    @NotNull
    public static Set<ConsolidationDimensionElement> calculateIntersectionConsolidationDimensionElements(@Nullable FinancialAreaReference current) {
        if (current == null) {
            return Collections.emptySet();
        }
        Set<ConsolidationDimensionElement> fromSubLevels = calculateAllConsolidationDimensionElementsFromSubLevels(current);
        // Named the minimum set because the result of the intersection can never hold more than
        // the current level's elements.
        Set<ConsolidationDimensionElement> minimumSet = calculateAllConsolidationDimensionElements(current);

        // Copied into a new set so that retainAll never changes either source, one of which may be
        // the immutable empty set. Example: sub-levels {A, B, C} and current {B, C, D} give {B,
        // C}.
        Set<ConsolidationDimensionElement> intersection = new HashSet<ConsolidationDimensionElement>(fromSubLevels);
        intersection.retainAll(minimumSet);
        return intersection;
    }

    @NotNull
    public static List<FinancialUnitReference> findAllFinancialUnitReferencesForCurrentRetrogradeLevel(@Nullable OrganisationElement fur) {
        if (fur == null) {
            return Collections.emptyList();
        }

        // The result lists every consolidation unit reference first, then every business unit
        // reference, both limited to the current retrograde level.
        IteratorUtil.MultipleIterator it = new IteratorUtil.MultipleIterator();
        it.addIterator(HierarchyValidationUtil.getChildrenIterator(fur, PersistentConsolidationUnitReference.class,
                HierarchyValidationUtil.SearchLevel.ONLY_CURRENT_RETROGRADE_LEVEL));
        it.addIterator(HierarchyValidationUtil.getChildrenIterator(fur, PersistentBusinessUnitReference.class,
                HierarchyValidationUtil.SearchLevel.ONLY_CURRENT_RETROGRADE_LEVEL));
        return IteratorUtil.buildList(new IteratorUtil.UnwrapIterator<FinancialUnitReference, ConsolidatableElement>(it) {
            @Override
            public FinancialUnitReference unwrap(ConsolidatableElement element) {
                // Every element from both child iterators is cast to FinancialUnitReference here.
                return (FinancialUnitReference) element;
            }
        });
    }

    /**
     * Returns the sum of all FinancialUnitChildren of all FinancialAreas within sublevels of the given
     * FinancialAreaReference.
     */
    public static int countSubLevelFinancialUnitCount(@Nullable FinancialAreaReference far) {
        if (far == null) {
            return 0;
        }

        int counter = 0;
        // Only direct sub-levels whose dimension matches far's target are counted; other
        // sub-levels contribute nothing.
        Iterator<FinancialAreaReference> it = findSubFinancialAreaReferencesWithSameConsolidationDimension(far);
        while (it.hasNext()) {
            FinancialAreaReference areaReference = it.next();
            FinancialArea target = (FinancialArea) areaReference.getTarget();

            // Business units and consolidation units are counted separately in the original
            // structure and added. Example: two matching sub-level areas holding 3 and 2 units
            // give 5.
            counter += HierarchyValidationUtil.countChildren((ConsolidatableElement) target, PersistentBusinessUnit.class,
                    HierarchyValidationUtil.SearchLevel.ORIGINAL_STRUCTURE);
            counter += HierarchyValidationUtil.countChildren((ConsolidatableElement) target, PersistentConsolidationUnit.class,
                    HierarchyValidationUtil.SearchLevel.ORIGINAL_STRUCTURE);
        }
        return counter;
    }
}
