/*
 * Keeps a consolidation unit group's references and enclosing groups informed when the group's
 * children are added, removed or moved, and passes its sort settings on. Each handler does nothing
 * unless ModelRoot.isModelInitialized() is true. A direct event (childAdded, childRemoved,
 * childMoved) first notifies every reference of the owner. It is then handed to the parent's
 * support as the matching "At" call, with the owner as the group where it happened. The "At"
 * handlers notify their own references and pass the same group further up, until
 * findParentChildParentSupport finds no group or area parent.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentConsolidationUnitGroupChildParentSupport
    extends FinancialChildParentSupport<ConsolidationAreaElement> implements DefaultObjectGraphMember {

    private static int instanceCount = 0;

    /**
     * The owner is the group whose children this support manages; getOwner casts it back to
     * PersistentConsolidationUnitGroup.
     */
    public PersistentConsolidationUnitGroupChildParentSupport(@NotNull PersistentConsolidationUnitGroup owner) {
        super(owner);
    }

    @Override
    public void childMoved(ConsolidationAreaElement element,
                           ConsolidationAreaElement oldParent,
                           Set<OptionalStructureChangeHint> changeHints) {

        if (ModelRoot.isModelInitialized()) {
            getOwner().getReferences().forEach(ref -> ref.targetChildMoved(element, oldParent, changeHints));

            // The enclosing level learns of the move through childMovedAt, with this group named
            // as the place where it happened.
            FinancialChildParentSupport parent = findParentChildParentSupport();
            if (parent != null) {
                parent.childMovedAt(element, getOwner());
            }

            // Moving a subgroup moves the counter of every unit booked anywhere inside it, while a
            // single element moves only its own counter. Each counter is removed from oldParent
            // before it is added to the owner, and oldParent must not be null here.
            if (element instanceof PersistentConsolidationUnitGroup) {
                PersistentConsolidationUnitGroup sub = (PersistentConsolidationUnitGroup) element;
                sub.getAllBookedConsolidationUnits().forEach(cu -> {
                    PersistentMap counter = oldParent.removeCounterFor(cu);
                    getOwner().addCounterFor(cu, counter);
                });
            } else {
                PersistentMap counter = oldParent.removeCounterFor(element);
                getOwner().addCounterFor(element, counter);
            }
        }
    }

    @Override
    public void childAdded(ConsolidationAreaElement element) {
        if (ModelRoot.isModelInitialized()) {
            getOwner().getReferences().forEach(ref -> ref.targetChildAdd(element));

            // Forwarded with the owner as the group, so enclosing levels know where the add took
            // place.
            FinancialChildParentSupport parent = findParentChildParentSupport();
            if (parent != null) {
                parent.childAddedAt(element, getOwner());
            }
        }
    }

    @Override
    public void childRemoved(ConsolidationAreaElement element,
                             Set<OptionalStructureChangeHint> changeHints) {
        if (ModelRoot.isModelInitialized()) {
            getOwner().getReferences().forEach(ref -> ref.targetChildRemoved(element, changeHints));

            FinancialChildParentSupport parent = findParentChildParentSupport();
            if (parent != null) {
                parent.childRemovedAt(element, getOwner());
            }
        }
    }

    /**
     * Relays an event from a deeper level and keeps the original group unchanged. For example,
     * adding element e to group C under group B under area A runs C.childAdded, then
     * B.childAddedAt(e, C), then A's support childAddedAt(e, C).
     */
    @Override
    public void childAddedAt(ConsolidationAreaElement element,
                             FinancialUnitGroup parent) {
        if (ModelRoot.isModelInitialized()) {
            getOwner().getReferences().forEach(ref -> ref.targetChildAddedAt(element));

            FinancialChildParentSupport itsParentParent = findParentChildParentSupport();
            if (itsParentParent != null) {
                itsParentParent.childAddedAt(element, parent);
            }
        }
    }

    @Override
    public void childRemovedAt(ConsolidationAreaElement element, FinancialUnitGroup parent) {
        if (ModelRoot.isModelInitialized()) {
            // Same upward relay as childAddedAt, but for removal.
            getOwner().getReferences().forEach(ref -> ref.targetChildRemovedAt(element));

            FinancialChildParentSupport itsParentParent = findParentChildParentSupport();
            if (itsParentParent != null) {
                itsParentParent.childRemovedAt(element, parent);
            }
        }
    }

    @Override
    public void childMovedAt(ConsolidationAreaElement element, FinancialUnitGroup parent) {
        if (ModelRoot.isModelInitialized()) {
            // Same upward relay as childAddedAt, but for a move.
            getOwner().getReferences().forEach(ref -> ref.targetChildMovedAt(element));

            FinancialChildParentSupport itsParentParent = findParentChildParentSupport();
            if (itsParentParent != null) {
                itsParentParent.childMovedAt(element, parent);
            }
        }
    }

    @Override
    public boolean sort(List<ConsolidationAreaElement> comparator) {
        // The owner re-sorts only when the superclass reports that the order changed, and the
        // result is returned either way.
        boolean sorted = super.sort(comparator);
        if (sorted) {
            getOwner().handleSort(getSortableChildren());
        }

        return sorted;
    }

    @Override
    public void setSortAlphabetically(boolean sortAlphabetically) {
        super.setSortAlphabetically(sortAlphabetically);

        // Each reference's support gets the value read back through isSortAlphabetically after the
        // superclass has stored it, so references follow the group's setting.
        for (OrganisationElementReference ref : getOwner().getReferences()) {
            ref.getChildParentSupport().setSortAlphabetically(isSortAlphabetically());
        }

    }

    @Override
    protected PersistentConsolidationUnitGroup getOwner() {
        return (PersistentConsolidationUnitGroup) super.getOwner();
    }

    /**
     * Returns null when the parent is neither a group nor an area, including a null parent,
     * because instanceof is false for null; that null ends the upward relay.
     */
    @Nullable
    private FinancialChildParentSupport<ConsolidationAreaElement> findParentChildParentSupport() {
        ConsolidationAreaElement parent = getParent();

        if (parent instanceof PersistentConsolidationUnitGroup) {
            return (PersistentConsolidationUnitGroupChildParentSupport) parent.getChildParentSupport();
        }
        if (parent instanceof PersistentConsolidationArea) {
            return (PersistentConsolidationAreaChildParentSupport) parent.getChildParentSupport();
        }

        return null;
    }

    public PersistentConsolidationUnitGroupChildParentSupport(LogConstructorElement element) {
        super(element);
    }

    public PersistentConsolidationUnitGroupChildParentSupport(InstanceConstructorElement element) {
        super(element);
    }
}
