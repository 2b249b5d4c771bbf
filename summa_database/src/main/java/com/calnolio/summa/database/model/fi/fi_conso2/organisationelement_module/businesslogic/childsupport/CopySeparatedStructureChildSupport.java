/*
 * Keeps a tree of references under an owner reference in step with a target structure of
 * consolidatable elements. Children of a financial area get one primary reference under the area's
 * reference and a second one under a consolidation-unit auto group found below the owner. Children
 * of a unit group get one under every reference of that group. The target callbacks for add,
 * remove, move and sort create, kill or re-parent references and then call notifyClient.
 * recreateTargetStructure rebuilds the whole tree with residual handling switched off, reusing
 * unit references held in a ReorganisationArk and creating the rest, and only then revalidates the
 * residual structure.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.AfterLastReferenceOrResidualValueIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.IndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.PrimaryHierarchyIndexCalculation;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * T is the element type of the mirrored target structure; the owner reference and the workspace
 * reference logic are reached through the superclass.
 */
public class CopySeparatedStructureChildSupport<T extends ConsolidatableElement<T>> extends AbstractReferenceChildSupport<T> implements DefaultObjectGraphMember {

    public CopySeparatedStructureChildSupport(OrganisationElementReference reference) {
        super(reference);
    }

    public CopySeparatedStructureChildSupport(LNElement element) {
        super(element);
    }

    @Override
    public void targetChildAdded(@NotNull T newTargetChild) {
        FinancialArea newArea;
        ConsolidatableElement targetParent = (ConsolidatableElement) newTargetChild.getParent();
        if (targetParent instanceof FinancialArea && (newArea = (FinancialArea) targetParent) != null) {
            // A missing area reference means the reference tree is out of step with the target, so
            // the add is rejected before anything is attached.
            OrganisationElement ref = this.getFirstCorrespondingReference((ConsolidatableElement) newArea);
            if (ref == null) {
                throw new IllegalArgumentException("snh: no reference found for " + newArea.getObjectID());
            }
            // Passing false places the new reference by its position in the primary hierarchy
            // rather than simply after the last reference, and it does so both under the area
            // reference and under the auto group.
            this.attachPrimaryReference(ref, newTargetChild, false);
            this.attachPrimaryReference(this.getConsolidationUnitAutoGroup(), newTargetChild, false);
        } else if (targetParent instanceof FinancialUnitGroup) {
            FinancialUnitGroup newGroup = (FinancialUnitGroup) targetParent;
            // Collecting into a set attaches at most one copy per distinct group reference, even
            // if the iterator yields one twice.
            Set<OrganisationElement> accessors = IteratorUtil.buildSet(this.getCorrospondingReferenceIterator((ConsolidatableElement) newGroup));
            for (OrganisationElement accessor : accessors) {
                this.attachPrimaryReference(accessor, newTargetChild, false);
            }
        }
        this.notifyClient();
        this.revalidateResidualStructure("Neues Kind in Originalstruktur (" + newTargetChild.getNameAsString() + "|Class: " + newTargetChild.getClass().getName() + ")");
    }

    @Override
    public void targetChildAddedAt(@NotNull T newChild) {
    }

    @Override
    public void handleSort(@NotNull List<T> newChildrenOrder) {
        // The new order must be non-empty, and its first element must have at least two
        // corresponding references, because next() is called twice without a check.
        Iterator it = this.getCorrospondingReferenceIterator((ConsolidatableElement) newChildrenOrder.get(0), false);
        // the references' parents hold the children to be sorted
        OrganisationElement ref0 = ((OrganisationElement) it.next()).getChildParentSupport().getParent();
        OrganisationElement ref1 = ((OrganisationElement) it.next()).getChildParentSupport().getParent();
        // Sorting both parents with the same list keeps the two copies of the structure in the
        // same order.
        StructureUtil.sortChildren(ref0, newChildrenOrder);
        StructureUtil.sortChildren(ref1, newChildrenOrder);
    }

    @Override
    public void targetChildRemovedAt(@NotNull T targetChild) {
    }

    @Override
    public void targetChildMovedAt(T targetChild) {
    }

    @Override
    public void targetChildRemoved(T targetChild, Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
        if (targetChild instanceof FinancialUnit) {
            this.killCorrespondingReference(targetChild, optionalStructureChangeHints);
        }
        // Kills the first corresponding reference, adding do-not-fire flags to the caller's hints;
        // if no reference is found, nothing is killed, but the client is still notified and the
        // residual structure revalidated.
        this.killCorrespondingReference(targetChild, optionalStructureChangeHints);
        this.notifyClient();
        this.revalidateResidualStructure("Kind entfernt in Originalstruktur (" + targetChild.getNameAsString() + "|Class: " + targetChild.getClass().getName() + ")");
    }

    @Override
    public void targetChildMoved(@NotNull T oldParent, @NotNull T newParent, @NotNull Set<OptionalStructureChangeHint> creationFlags) {
        // oldRefs holds the references of newParent and is used only to check whether newParent
        // has any; for an area reference the auto group is counted as well.
        List<OrganisationElement> oldRefs = IteratorUtil.buildList(this.getCorrospondingReferenceIterator(newParent));
        // an area reference also has a counterpart under the consolidation unit auto group
        if (!oldRefs.isEmpty() && oldRefs.get(0) instanceof FinancialAreaReference) {
            oldRefs.add(this.getConsolidationUnitAutoGroup());
        }
        // refs are the references of the moved element oldParent, and parentRefs are those of its
        // current parent, the targets it is moved under.
        List<OrganisationElement> refs = IteratorUtil.buildList(this.getCorrospondingReferenceIterator(oldParent));
        ConsolidatableElement parent = (ConsolidatableElement) oldParent.getParent();
        assert (parent != null) : "snh: parent is null";
        // The parent must exist; its references, plus the auto group when they are area
        // references, give one destination per copy.
        List<OrganisationElement> parentRefs = IteratorUtil.buildList(this.getCorrospondingReferenceIterator(parent));
        if (!parentRefs.isEmpty() && parentRefs.get(0) instanceof FinancialAreaReference) {
            parentRefs.add(this.getConsolidationUnitAutoGroup());
        }
        // With no reference of the parent to move under, every existing reference of the moved
        // element is killed with the caller's flags and the method ends.
        if (parentRefs.isEmpty()) {
            if (refs.isEmpty()) return;
            refs.forEach(r -> {
                r.kill(creationFlags);
            });
            return;
        }
        // If newParent has no references, fresh primary references for oldParent are created under
        // each parent reference and appended to refs before the pairing below.
        if (oldRefs.isEmpty()) {
            for (OrganisationElement parentRef : parentRefs) {
                OrganisationElement ref = this.getWorkspaceReferenceLogic().createPrimaryReference(oldParent, parentRef, this.requirePresentationType());
                refs.add(ref);
            }
        }
        // refs[i] is moved under parentRefs[i], so both lists must be in matching order, and refs
        // may not be longer than parentRefs or get(i) fails. For example, with refs [underArea,
        // underAutoGroup] and parentRefs [areaRef, autoGroup], each copy stays on its own side.
        int i = 0;
        while (i < refs.size()) {
            OrganisationElement ref0;
            ref0 = refs.get(i);
            // When a reference sits below a residual-value node, the residual node is moved
            // instead, so the reference stays attached to it.
            if (ref0.getChildParentSupport().getParent() instanceof FinancialUnitResidualValue) {
                ref0 = ref0.getChildParentSupport().getParent();
            }
            OrganisationElement oldParentRef = parentRefs.get(i);
            Set<OptionalStructureChangeHint> indexCreationFlags = StructureUtil.copyAndAppendDoNotFireFlags(creationFlags);
            // The index is taken from oldParent's position in the primary hierarchy, with the
            // after-last-reference-or-residual rule as the second strategy; do-not-fire flags are
            // added to the caller's hints.
            indexCreationFlags.add(IndexCalculation.calculateIndex(oldParentRef, new PrimaryHierarchyIndexCalculation<T>(oldParent), AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation.INSTANCE));
            ref0.getChildParentSupport().setParent(oldParentRef, indexCreationFlags);
            ++i;
        }
        // After the move, group references left behind for newParent are cleaned up before the
        // client is notified.
        this.getWorkspaceReferenceLogic().cleanUpGroupReferences(newParent);
        this.notifyClient();
    }

    @NotNull
    @Override
    public ReferenceChildSupport<T> createCopy(@NotNull OrganisationElementReference copy) {
        // The copy starts with no children of its own; cloneChildren below copies nothing either.
        return new CopySeparatedStructureChildSupport<T>(copy);
    }

    @Override
    public void cloneChildren(@NotNull OrganisationElementReference newClone, @NotNull ReferenceChildSupport<T> origChildSupport) {
    }

    @Override
    protected Set<OptionalStructureChangeHint> createAppendedResidualValuesOptionalStructureChangeHints(OrganisationElement organisationElement) {
        // Residual values appended by the superclass are placed after the last reference or
        // residual value, using the strategy that leaves area references out.
        Set<OptionalStructureChangeHint> hints = super.createAppendedResidualValuesOptionalStructureChangeHints(organisationElement);
        hints.add(IndexCalculation.calculateIndex(organisationElement, AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation.INSTANCE));
        return hints;
    }

    @Override
    protected Set<OptionalStructureChangeHint> createAppendedAreaReferenceOptionalStructureChangeHints(OrganisationElementReference targetReference) {
        // Area references use the other after-last strategy,
        // AfterLastReferenceOrResidualValueIndexCalculation, instead of the one without area
        // references.
        Set<OptionalStructureChangeHint> hints = super.createAppendedAreaReferenceOptionalStructureChangeHints(targetReference);
        hints.add(IndexCalculation.calculateIndex(targetReference, AfterLastReferenceOrResidualValueIndexCalculation.INSTANCE));
        return hints;
    }

    @Override
    protected OrganisationElement getBookingValuationLevelScopeParent(BookingValuationLevelType bookingValuationLevelType) {
        // Consolidation bookings are scoped to the auto group copy; every other booking level is
        // scoped to the owner itself.
        if (bookingValuationLevelType == BookingValuationLevelType.CONSOLIDATION_BOOKING) {
            return this.getConsolidationUnitAutoGroup();
        }
        return this.getOwner();
    }

    @Override
    protected T getTargetRootElement() {
        // The owner's target is cast unchecked to T, so the owner must point at an element of the
        // mirrored type.
        return (T) this.getOwner().getTarget();
    }

    @Override
    protected void recreateTargetStructure(T newSource, final ReorganisationArk referenceStructureRegistry) {
        // The same string names the residual transaction for turnOff, turnOn and the revalidation,
        // so the three calls refer to one transaction.
        String residualValueTransactionOwner = "Neuaufbau der Struktur f\u00fcr " + newSource.getNameAsString() + "|Class: " + newSource.getClass().getName();
        ResidualMonolithHelper.turnOff(this.getOwner(), residualValueTransactionOwner);
        // The order is fixed: primary copy, then for an area the subtotal named "Summe vor
        // Konsolidierung", then the auto group copy, then for an area the subtotal named
        // "Konzernergebnis". Each subtotal is added right after the part it closes.
        this.rebuildChildStructure(newSource, referenceStructureRegistry);
        if (newSource instanceof FinancialArea) {
            StructureUtil.addOptionalSubTotal(this, newSource, this.getOwner(), UIName.nameDE("Summe vor Konsolidierung %1"), newSource.getNameData(), OrganisationSubTotalState.AUTO);
        }
        this.rebuildUnitGroupAuto(newSource, referenceStructureRegistry);
        if (newSource instanceof FinancialArea) {
            StructureUtil.addOptionalSubTotal(this, newSource, this.getOwner(), UIName.nameDE("Konzernergebnis %1"), newSource.getNameData(), OrganisationSubTotalState.AUTO);
        }
        ResidualMonolithHelper.turnOn(this.getOwner(), residualValueTransactionOwner);
        // Revalidation runs only after residual handling is switched back on, once the whole tree
        // is rebuilt.
        this.revalidateResidualStructure(residualValueTransactionOwner);
        this.notifyClient();
    }

    /**
     * Used while rebuilding; passing true appends the reference after the last reference or
     * residual value instead of using its primary-hierarchy position.
     */
    private void attachToCorrespondingReferences(@NotNull T targetObject) {
        FinancialArea newArea;
        OrganisationElement parentRef;
        ConsolidatableElement targetParent = (ConsolidatableElement) targetObject.getParent();
        if (targetParent instanceof FinancialArea && (newArea = (FinancialArea) targetParent) != null) {
            OrganisationElement tempArea = this.getFirstCorrespondingReference((ConsolidatableElement) newArea);
            if (tempArea != null) {
                this.attachPrimaryReference(tempArea, targetObject, true);
            } else {
                throw new IllegalStateException("snh: no reference found for " + newArea.getObjectID());
            }
        } else if (targetParent instanceof FinancialUnitGroup) {
            FinancialUnitGroup newGroup = (FinancialUnitGroup) targetParent;
            // Unlike targetChildAdded, only the first reference of the group is used here, so a
            // single copy is attached.
            parentRef = this.getCorrospondingReferenceIterator((ConsolidatableElement) newGroup).next();
            this.attachPrimaryReference(parentRef, targetObject, true);
        }
    }

    private void rebuildUnitGroupAuto(@NotNull T targetRoot, @NotNull final ReorganisationArk referenceStructureRegistry) {
        // A null result skips the auto group entirely, so no consolidation copy is rebuilt.
        OrganisationElement unitGroupAuto = this.getWorkspaceReferenceLogic().createUnitGroupAuto(this.getOwner());
        if (unitGroupAuto != null) {
            // The auto group is placed under the owner before it is filled, so its children are
            // attached to a group that is already in the tree.
            unitGroupAuto.getChildParentSupport().setParent(this.getOwner(), StructureUtil.createDoNotFireFlags());
            this.rebuildChildren(targetRoot, unitGroupAuto, referenceStructureRegistry);
        }
    }

    private void rebuildChildStructure(T targetRoot, final ReorganisationArk referenceStructureRegistry) {
        // Also runs recursively for unit groups; each recursion looks up the group reference just
        // attached as the first corresponding reference of that group, and throws if none is
        // found.
        OrganisationElement targetReference = this.getFirstCorrespondingReference(targetRoot);
        if (targetReference == null) {
            throw new IllegalStateException("snh: targetReference is null");
        }
        Set<OptionalStructureChangeHint> optionalStructureChangeHints = StructureUtil.createDoNotFireFlags();
        optionalStructureChangeHints.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
        for (ConsolidatableElement child : targetRoot.getChildParentSupport().getSortableChildren()) {
            // A unit reference is reused only if the registry holds one for the booking valuation
            // level computed for future unit children of targetReference. removeUnit takes it out,
            // so each stored reference is placed at most once.
            if (child instanceof FinancialUnit && referenceStructureRegistry.containsUnit((FinancialUnit) child, this.getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(targetReference, this.requirePresentationType()))) {
                OrganisationElement ref = referenceStructureRegistry.removeUnit((FinancialUnit) child, this.getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(targetReference, this.requirePresentationType()));
                if (ref != null) {
                    ref.getChildParentSupport().setParent(targetReference, optionalStructureChangeHints);
                    continue;
                }
                throw new IllegalStateException("snh: no organisation element found");
            }
            if (child instanceof FinancialUnitGroup) {
                FinancialUnitGroupReference unitGroup = this.getWorkspaceReferenceLogic().createUnitGroupReference(child, targetReference, this.requirePresentationType());
                unitGroup.getChildParentSupport().setParent(targetReference, optionalStructureChangeHints);
                this.rebuildChildStructure((T) child, referenceStructureRegistry);
                continue;
            }
            // Children other than reusable units and groups are attached through their target
            // parent's corresponding reference, which may differ from targetReference.
            this.attachToCorrespondingReferences((T) child);
        }
    }

    private void killCorrespondingReference(T targetChild, Set<OptionalStructureChangeHint> creationFlags) {
        // Only the first corresponding reference is killed; any further copies of targetChild are
        // left in place.
        OrganisationElement targetRef = this.getFirstCorrespondingReference(targetChild);
        if (targetRef != null) {
            targetRef.kill(StructureUtil.copyAndAppendDoNotFireFlags(creationFlags));
        }
    }

    /**
     * Fills the auto group copy the same way rebuildChildStructure fills the primary copy, but it
     * creates every non-unit child directly under targetRef.
     */
    private void rebuildChildren(T sourceObject, OrganisationElement targetRef, final ReorganisationArk referenceStructureRegistry) {
        Set<OptionalStructureChangeHint> optionalStructureChangeHints = StructureUtil.createDoNotFireFlags();
        optionalStructureChangeHints.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
        for (ConsolidatableElement child : sourceObject.getChildParentSupport().getSortableChildren()) {
            // The booking level here uses the fixed separated-primary-hierarchy presentation type
            // rather than the owner's, so units reused in the auto group copy can differ from
            // those reused in the primary copy.
            if (child instanceof FinancialUnit && referenceStructureRegistry.containsUnit((FinancialUnit) child, this.getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(targetRef, (PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY)))) {
                OrganisationElement organisationElement = referenceStructureRegistry.removeUnit((FinancialUnit) child, this.getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(targetRef, (PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY)));
                if (organisationElement != null) {
                    organisationElement.getChildParentSupport().setParent(targetRef, optionalStructureChangeHints);
                    continue;
                }
                throw new IllegalStateException("snh: no organisation element found");
            }
            if (child instanceof FinancialUnitGroup) {
                FinancialUnitGroupReference unitGroupReference = this.getWorkspaceReferenceLogic().createUnitGroupReference(child, targetRef, this.requirePresentationType());
                unitGroupReference.getChildParentSupport().setParent(targetRef, optionalStructureChangeHints);
                this.rebuildChildren((T) child, unitGroupReference, referenceStructureRegistry);
                continue;
            }
            // Other children get a new primary reference attached under targetRef with do-not-fire
            // flags and without an index hint.
            this.getWorkspaceReferenceLogic().createPrimaryReference(child, targetRef, this.requirePresentationType()).getChildParentSupport().setParent(targetRef, optionalStructureChangeHints);
        }
    }

    public OrganisationElement getConsolidationUnitAutoGroup() {
        // Returns the first element, in the owner's non-retrograde tree iteration, that the
        // workspace logic reports as a unit group auto; it is recomputed on every call.
        return new IteratorUtil.FilterIterator<OrganisationElement>(this.createNonRetrogradeTreeIterator(this.getOwner())){

            @Override
            public boolean accept(OrganisationElement organisationElement) {
                return CopySeparatedStructureChildSupport.this.getWorkspaceReferenceLogic().isUnitGroupAuto(organisationElement);
            }
        }.next();
    }

    private void attachPrimaryReference(@NotNull OrganisationElement parentRef, @NotNull T targetObject, boolean append) {
        // Creates a new primary reference for targetObject and attaches it under parentRef without
        // firing events or updating parent values.
        OrganisationElement copy = this.getWorkspaceReferenceLogic().createPrimaryReference(targetObject, parentRef, this.requirePresentationType());
        Set<OptionalStructureChangeHint> indexCreationFlags = StructureUtil.createDoNotFireFlags();
        indexCreationFlags.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
        if (append) {
            indexCreationFlags.add(IndexCalculation.calculateIndex(parentRef, AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation.INSTANCE));
        } else {
            // The new reference goes where targetObject stands in the primary hierarchy, with the
            // after-last-reference-or-residual strategy as the second rule.
            indexCreationFlags.add(IndexCalculation.calculateIndex(parentRef, new PrimaryHierarchyIndexCalculation<T>(targetObject), AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation.INSTANCE));
        }
        copy.getChildParentSupport().setParent(parentRef, indexCreationFlags);
    }

    @NotNull
    private PresentationType requirePresentationType() {
        // Every creation path relies on the owner having a presentation type; without one it
        // throws instead of creating a reference with a null type.
        PresentationType presentationType = this.getOwner().getPresentationType();
        if (presentationType == null) {
            throw new IllegalStateException("snh: presentation type is null");
        }
        return presentationType;
    }

    public CopySeparatedStructureChildSupport(LogConstructorElement element) {
        super(element);
    }

    public CopySeparatedStructureChildSupport(InstanceConstructorElement element) {
        super(element);
    }
}
