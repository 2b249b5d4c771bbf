/*
 * Keeps a financial element's parent link and its parent's child list in step. setParent detaches
 * the owner from the old parent and inserts it into the new parent at a hinted index or at the
 * end. Once the model is initialized, it calls a hook on the old or new parent's financial
 * support. It then reports any value-parent change, with the organisation groups whose
 * consolidation balance switch counts differ, to ConsolidatableElementServerUtil. Sorting an
 * element that is not newly created and has a notification key schedules one
 * ConsolidationSortEvent, and the per-child remove and insert events are turned off by hints.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport;

import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.datamodel.SarahOptionalStructureChangeHint;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.Reference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.ConsolidatableElementStructureValidatorRunner;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.IndividualStructureUnitReferenceCleaner;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.api.block.procedure.primitive.ObjectIntProcedure;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * The financial {@link com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport}
 * implementation for financial containers.
 *
 * @param <T> the type of the parent.
 */
public class FinancialChildParentSupport<T extends ConsolidatableElement<T>>
        extends DefaultChildParentSupport<T> implements DefaultObjectGraphMember
{
    private static int instanceCounter = 0;

    /**
     * Creates a new financial {@link com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport}
     * implementation that may be used by a financial container.
     *
     * @param owner the object that owns this support.
     */
    public FinancialChildParentSupport(@NotNull ChildParentSupportHolder<T> owner) {
        super(owner);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParent(T newParent, Set<OptionalStructureChangeHint> hints) {

        // Returns before any event or validator runs when the owner would become its own parent or
        // the parent would stay the same.
        if (Util.equals(getOwner(), newParent) || Util.equals(getParent(), newParent)) {
            // Parent is equal - consequently nothing did change.
            return;
        }

        if (newParent != null) {
            // Only an attach is type-checked; detaching by passing null needs no check.
            validateChildType(getOwner(), newParent);
        }

        // Read before the parent link changes, so it can be compared with the value parent read
        // after the move; stays null when the owner is not a FinancialValueHolder.
        final FinancialValueHolder oldVhParent = getOwner() instanceof FinancialValueHolder ?((FinancialValueHolder)getOwner()).getValueParent() : null;
        final T oldParent = getParent();

        if (getParent() != null) {
            DefaultChildParentSupport<T> support = getSupport(getParent());
            // The owner leaves the old parent's child list, with the caller's hints, before the
            // new link is set.
            support.removeChild(ownerAsChild(), hints);
        }

        setInternParent(newParent);

        int index = -1;
        if (getParent() != null) {
            // Must run after setInternParent, because findChildInsertIndex takes its default from
            // getParent() and not from its parent argument.
            index = findChildInsertIndex(hints, getParent());
        }
        if (getParent() != null) {
            DefaultChildParentSupport<T> support = getSupport(getParent());

            support.addChildToIndex(ownerAsChild(), index, hints);
        }

        // While the model is not initialized, no hooks or value notifications run; only the
        // validator below is registered.
        if (ModelRoot.isModelInitialized()) {

            // Hooks get a copy, so the caller's hint set is left unchanged and is still what the
            // checks further down read.
            Set<OptionalStructureChangeHint> forwardHints = new HashSet<OptionalStructureChangeHint>(hints);
            forwardHints.add(SummaOptionalStructureChangeHint.DO_NOT_CALCULATE_CONSOLIDATION_BALANCE_SWITCH);

            // The owner should already be in the correct parents child list - so the parents are notified of a parent change.
            if (oldParent != null && newParent != null) {
                // On a move between two parents, only the new parent's childMoved hook runs; the
                // old parent gets no childRemoved call.
                if (getParent().getChildParentSupport() instanceof FinancialChildParentSupport) {
                    ((FinancialChildParentSupport<T>) getParent().getChildParentSupport()).childMoved(ownerAsChild(), oldParent, forwardHints);
                }
            } else {
                // Exactly one side is non-null here: attaching calls childAdded on the new parent
                // without hints, and detaching calls childRemoved on the old parent.
                if (getParent() != null) {
                    if (getParent().getChildParentSupport() instanceof FinancialChildParentSupport) {
                        ((FinancialChildParentSupport<T>) getParent().getChildParentSupport()).childAdded(ownerAsChild());
                    }
                } else if (oldParent != null) {
                    if (oldParent.getChildParentSupport() instanceof FinancialChildParentSupport) {
                        ((FinancialChildParentSupport<T>) oldParent.getChildParentSupport()).childRemoved(ownerAsChild(), forwardHints);
                    }
                }
            }
            FinancialValueHolder currentVHParent = getOwner() instanceof FinancialValueHolder ? ((FinancialValueHolder) getOwner()).getValueParent() : null;

            // No parent values to be updated when there is no value parent before and after the change.
            boolean noParentValuesChanges = oldVhParent == null && currentVHParent == null && oldVhParent == currentVHParent;

            // The flag is true only when both value parents are null, which covers any owner that
            // is not a FinancialValueHolder, so the cast below is reached only for value holders;
            // a same non-null value parent before and after is still reported.
            if (!noParentValuesChanges && !hints.contains(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES)) {

                // Checks the caller's hints, not forwardHints, so the groups are computed unless
                // the caller itself asked to skip the balance switch calculation.
                Set<FinancialValueHolder> changedGroups = hints.contains(SummaOptionalStructureChangeHint.DO_NOT_CALCULATE_CONSOLIDATION_BALANCE_SWITCH) ?
                    Collections.emptySet() : getChangedOrganisationGroups(oldVhParent, currentVHParent);
                ConsolidatableElementServerUtil.notifyAVAccessBridgeOfParentChange(
                        (FinancialValueHolder) getOwner(), oldVhParent, currentVHParent, changedGroups
                );
            }

        }
        // Runs for every change that passes the early return, whether or not the model is
        // initialized.
        ConsolidatableElementStructureValidatorRunner.getInstance().addValidator(getOwner().getWorkspaceStructureValidator());
    }

    /**
     * Empty hook; setParent calls it on the new parent's support when a child arrives from another
     * parent.
     */
    public void childMoved(T child, T oldParent, Set<OptionalStructureChangeHint> hints) {

    }

    /**
     * Empty hook; setParent calls it on the new parent's support when a child with no previous
     * parent is attached.
     */
    public void childAdded(T child) {

    }

    /**
     * Empty hook; setParent calls it on the old parent's support when a child is detached to no
     * parent.
     */
    public void childRemoved(T child, Set<OptionalStructureChangeHint> hints) {

    }

    /**
     * Is called whenever a child of this financial element was added to a specified organisation group.
     * @param child the added child.
     * @param organisationGroup the organisation group, the child was added to.
     */
    public void childAddedAt(T child, FinancialUnitGroup organisationGroup) {

    }

    /**
     * Is called whenever a child of this financial element was removed from a specified organisation group.
     * @param child the removed child.
     * @param organisationGroup the organisation group, the child was removed from.
     */
    public void childRemovedAt(T child, FinancialUnitGroup organisationGroup) {

    }

    /**
     * Is called whenever a child of this financial element was moved from a specified organisation group.
     * @param child the removed child.
     * @param organisationGroup the organisation group, the child was removed from.
     */
    public void childMovedAt(T child, FinancialUnitGroup organisationGroup) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sort(List<T> newChildren) {
        boolean changed = super.sort(newChildren);
        // The event is scheduled only when the order really changed, and under the same condition
        // that removes per-child events from the sorting hints.
        if (changed && shouldNotifySortEvent()) {
            NotificationHandler.current().schedule(new ConsolidationSortEvent(getOwner().getNotificationKey(), getOwner()));
        }
        return changed;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    protected Set<OptionalStructureChangeHint> createOptionalStructureChangeHintsForSorting() {
        Set<OptionalStructureChangeHint> optionalStructureChangeHints = super.createOptionalStructureChangeHintsForSorting();

        // With a single sort event coming, per-child remove and insert events are suppressed so
        // listeners do not also see each child leave and come back.
        if (shouldNotifySortEvent()) {
            optionalStructureChangeHints.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_REMOVE_EVENT);
            optionalStructureChangeHints.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT);
        }
        return optionalStructureChangeHints;
    }

    /**
     * If the given reference target has no references, notifies the financial unit group references that point to the
     * old balance switch parent about the move, then cleans up the unit references of the old balance switch parent.
     */
    protected final void cleanUpFinancialUnitGroupReferences(ReferenceTarget referenceTarget, ConsolidatableElement oldBSParent, ConsolidatableElement newBSParent, Set<OptionalStructureChangeHint> hints) {

        // remap is true only when referenceTarget has no references and the old parent can itself
        // be referenced.
        boolean oldBSParentHasReferences = !referenceTarget.getReferences().isEmpty();

        boolean remap = !oldBSParentHasReferences && oldBSParent instanceof ReferenceTarget;
        if (remap) {
            List<Reference> oldParentUnitReferences = ((ReferenceTarget) oldBSParent).getReferences();
            for (Reference reference : oldParentUnitReferences) {
                // Every reference of the old parent is cast to ConsolidatableElement, and the
                // parent of each one that is a FinancialUnitGroupReference is told of the move.
                ConsolidatableElement parent = ((ConsolidatableElement) reference).getChildParentSupport().getParent();
                if (parent instanceof FinancialUnitGroupReference) {
                    ((FinancialUnitGroupReference) parent).targetChildMoved(oldBSParent, newBSParent, hints);
                }
            }

        }

        // Unit reference cleanup runs whether or not remapping happened.
        IndividualStructureUnitReferenceCleaner.cleanUpUnitReferences(oldBSParent);
    }

    /**
     * Walks up the value parents of the given element and counts every organisation group for which the consolidation
     * balance switch is activated.
     *
     * @param result the result map, where the counts per organisation group are put in.
     * @param startProcessingFrom the element from where the parent value holders will be collected.
     */
    protected final void fillParentOrganisationGroupsWithConsolidationBalanceSwitch(ObjectIntHashMap<OrganisationGroup> result, Object startProcessingFrom) {
        if (startProcessingFrom instanceof FinancialValueHolder) {
            FinancialValueHolder touched = (FinancialValueHolder) startProcessingFrom;
            while (touched != null) {

                if (LedgerSaldoSwitchHandler.getInstance().isConsolidationSaldoSwitchActivatedFor(touched)) {
                    // ObjectIntHashMap.get returns 0 for a missing key, so the first hit stores 1.
                    // Example: chain A→B→C with the switch active on A and C gives {A:1, C:1}, and
                    // a second call over an overlapping chain raises the shared groups to 2.
                    result.put((OrganisationGroup) touched, result.get(touched) + 1);
                }

                touched = touched.getValueParent();
            }
        }
    }

    @NotNull
    protected ObjectIntHashMap<OrganisationGroup> retrieveOrganisationGroupsFor(FinancialValueHolder currentValueParent) {
        FinancialValueHolder touched;
        ObjectIntHashMap<OrganisationGroup> result = new ObjectIntHashMap<>();
        touched = currentValueParent;

        while (touched != null) {

            if (touched instanceof ReferenceTarget) {
                ReferenceTarget referenceTarget = (ReferenceTarget) touched;

                List references = referenceTarget.getReferences();
                for (Object o : references) {
                    if (o instanceof OrganisationElement && RetrogradeServerUtil.isDirectElement((OrganisationElement) o)) {
                        fillParentOrganisationGroupsWithConsolidationBalanceSwitch(result, o);
                    }
                }
            }
            touched = touched.getValueParent();
        }

        return result;
    }

    /**
     * A load helper constructor.
     */
    public FinancialChildParentSupport(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    /**
     * A load helper constructor.
     */
    public FinancialChildParentSupport(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }


    private boolean shouldNotifySortEvent() {
        // Sort events are only for elements that already existed before this transaction and can
        // be addressed through a notification key.
        return !DatabaseAccess.current().isNewCreated(getOwner()) && getOwner().getNotificationKey() != null;
    }

    /**
     * Sort notification whose parent is the sorted element and whose children are read from that
     * element when asked, not captured when scheduled.
     */
    private static final class ConsolidationSortEvent extends SortChildrenEvent {

        private ConsolidationSortEvent(NotificationKey notificationKey, Object object) {
            super(notificationKey, object);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public AbstractConsolidatableElement getParent() {
            return (AbstractConsolidatableElement) getObject();
        }

        /**
         * {@inheritDoc}
         */
        public List<TreeDataNode> getNewChildren() {
            // Reads the children's current sortable order at call time and converts it to tree
            // view nodes.
            return SarahServerUtil.convertToIdentifiableViewArrayList(getParent().getChildParentSupport().getSortableChildren());
        }

    }

    /**
     * Both maps are built fresh here, because diffOrganisationGroups removes keys from the second
     * map.
     */
    private Set<FinancialValueHolder> getChangedOrganisationGroups(FinancialValueHolder oldVhParent, FinancialValueHolder currentVHParent) {
        return diffOrganisationGroups(retrieveOrganisationGroupsFor(oldVhParent),
                retrieveOrganisationGroupsFor(currentVHParent));
    }

    @NotNull
    private Set<FinancialValueHolder> diffOrganisationGroups(ObjectIntHashMap<OrganisationGroup> oldOrganisationGroups, ObjectIntHashMap<OrganisationGroup> newOrganisationGroups) {
        HashSet<FinancialValueHolder> result = new HashSet<>();
        // First pass: a group is changed when its count in the new map differs, with a missing key
        // read as 0. Removing each key from the new map leaves only groups absent from the old map
        // for the second pass.
        oldOrganisationGroups.forEachKeyValue((ObjectIntProcedure<OrganisationGroup> & Serializable) (key, value) -> {
            if (newOrganisationGroups.get(key) != value) {
                result.add(key);
            }

            newOrganisationGroups.remove(key);
        });

        // Example: old {G1:2, G2:1} and new {G1:2, G3:1}. The first pass adds G2 (1 vs 0) and
        // leaves {G3:1}, and here G3 is added since old.get gives 0. The result is {G2, G3}.
        newOrganisationGroups.forEachKeyValue((ObjectIntProcedure<OrganisationGroup> & Serializable) (key, value) -> {
            if (oldOrganisationGroups.get(key) != value) {
                result.add(key);
            }
        });

        return result;
    }

    private int findChildInsertIndex(Set<OptionalStructureChangeHint> hints, T parent) {
        int index = -1;
        // The first ChildIndexStructureChangeHint found sets the index, and its value is used as
        // given.
        for (OptionalStructureChangeHint hint : hints) {
            if (hint instanceof ChildIndexStructureChangeHint) {
                ChildIndexStructureChangeHint insertHint = (ChildIndexStructureChangeHint) hint;
                index = insertHint.getIndex();
                break;
            }
        }

        // Without an index hint, or with a hint holding -1, the child is appended. Example: a
        // parent holding 3 children after the owner's removal gives index 3.
        return index == -1 ? getSupport(getParent()).getChildCount() : index;
    }
}
