/*
 * Keeps a reference's tree of organisation element references in step with the origin structure it
 * mirrors. Add, remove, move and sort events from the origin go to the first corresponding
 * reference of the affected element. Each change is applied with do-not-fire flags and explicit
 * index hints, so positions in the mirror follow the origin. recreateTargetStructure rebuilds the
 * mirror between ResidualMonolithHelper.turnOff and turnOn. It walks the target's sortable
 * children recursively, reuses units held in the ReorganisationArk, creates group references and
 * sends all other children through an overridable hook. Subclasses can extend the rebuild through
 * appendStructure and createTargetChildAddedForRestructure.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.QuoteConsolidationUpdateEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.AfterLastReferenceOrResidualValueIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.IndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.PrimaryHierarchyIndexCalculation;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.List;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the structure of this reference's origin to the reference itself. This reference also applies all changes in the structure of the origin reference.
 */
public class CopyStructureChildSupport<T extends ConsolidatableElement<T>> extends AbstractReferenceChildSupport<T>
        implements DefaultObjectGraphMember
{
    //~ Constructors ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new {@code CopyStructureChildSupport} for the reference {@code owner}.
     *
     * @param owner The reference that owns this object.
     */
    public CopyStructureChildSupport(@NotNull OrganisationElementReference owner)
    {
        super(owner);
    }

    /**
     * These constructors only pass their source element to the superclass and set no state of
     * their own.
     */
    public CopyStructureChildSupport(@NotNull LNElement element)
    {
        super(element);
    }

    public CopyStructureChildSupport(LogConstructorElement element)
    {
        super(element);
    }

    public CopyStructureChildSupport(InstanceConstructorElement element)
    {
        super(element);
    }


    //~ Methods --------------------------------------------------------------------------------------------------------------------------------------

    /**
     * A child was added to the origin structure, so a reference to it is created below the reference of its parent.
     */
    @Override
    public void targetChildAdded(@NotNull T child)
    {
        ConsolidatableElement parent = (ConsolidatableElement) child.getParent();
        PresentationType type = requirePresentationType();

        // The new reference is hung below the parent's first corresponding reference, so the
        // parent must already be mirrored.
        OrganisationElement parentRef = this.getFirstCorrespondingReference(parent);


        // A parent without a reference fails fast rather than leaving the new child unmirrored.
        if (parentRef == null) {
            throw new IllegalStateException("snh");
        }

        // The reference is created with the owner's presentation type, and its parent is set
        // explicitly below with the flags built next.
        OrganisationElement elementRef = getWorkspaceReferenceLogic().createPrimaryReference(child, parentRef, type);

        // Besides suppressing events and parent value updates, the flags carry an index hint from
        // PrimaryHierarchyIndexCalculation for the child. That hint places the reference at the
        // position matching the child in the origin.
        Set<OptionalStructureChangeHint> flags = StructureUtil.createDoNotFireFlags();
        flags.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);

        flags.add(IndexCalculation.calculateIndex(parentRef, new PrimaryHierarchyIndexCalculation<>(child)));
        elementRef.getChildParentSupport().setParent(parentRef, flags);

        // The client is notified before the residual structure is revalidated; the log text names
        // the child and its class.
        notifyClient();

        revalidateResidualStructure("Neues Kind in Originalstruktur (" + child.getNameAsString() + "|Class: " + child.getClass().getName() + ")"); //$NON-NLS-1$
    }

    /**
     * The positional callbacks do nothing here; this class reacts through targetChildAdded,
     * targetChildRemoved and targetChildMoved instead.
     */
    @Override
	public void targetChildAddedAt(@NotNull T child) {}

    @Override
	public void targetChildMovedAt(@NotNull T child) {}

    @Override
	public void targetChildRemovedAt(@NotNull T child) {}

    @Override
    public void handleSort(@NotNull List<T> childsToBeSorted) {
    	// The list must be non-empty and its first entry must have a reference, otherwise get(0)
    	// or next() throws. The parent of that reference is taken as the common parent for all
    	// entries.
    	final OrganisationElement firstTargetChildRef = getCorrospondingReferenceIterator(childsToBeSorted.get(0), false).next();
    	final OrganisationElement commonParentRef = firstTargetChildRef.getChildParentSupport().getParent();
    	StructureUtil.sortChildren(commonParentRef, childsToBeSorted);
    }

    @Override
    public void targetChildRemoved(T child, Set<OptionalStructureChangeHint> flags) {
        // A child without a reference kills nothing and skips the client notification, but the
        // residual structure is still revalidated.
        final OrganisationElement childRef = this.getFirstCorrespondingReference(child);
        if (childRef != null) {
            // The caller's flags, extended with do-not-fire hints by copyAndAppendDoNotFireFlags,
            // are passed to kill.
            childRef.kill(StructureUtil.copyAndAppendDoNotFireFlags(flags));
            notifyClient();
        }
        revalidateResidualStructure("Kind entfernt in Originalstruktur (" + child.getNameAsString() + "|Class: " + child.getClass().getName() + ")"); //$NON-NLS-1$
    }

    @Override
    public void cloneChildren(@NotNull OrganisationElementReference newReference, @NotNull ReferenceChildSupport<T> copy) {
    	// no children
    }

    @Override
    @NotNull
    public ReferenceChildSupport<T> createCopy(@NotNull OrganisationElementReference newReference) {
        // The copy is built only from newReference, and cloneChildren above adds nothing to it.
        return new CopyStructureChildSupport<T>(newReference);
    }

   @Override
    protected final void recreateTargetStructure(T target, ReorganisationArk ark) {
        // The same text labels turnOff, turnOn and the revalidation, so all three log the same
        // rebuild.
        final String creationLog = "Neuaufbau der Struktur f\u00fcr " + target.getNameAsString() + "|Class: " + target.getClass().getName(); //$NON-NLS-1$

        ResidualMonolithHelper.turnOff(getOwner(), creationLog);

        // Children are restructured first so that appendStructure and the subtotal see the rebuilt
        // tree.
        restructureChildren(target, ark);
        appendStructure(target, ark);

        // Only financial area targets get an optional subtotal, in state AUTO.
        if (target instanceof FinancialArea) {
            StructureUtil.addOptionalSubTotal(this, target, getOwner(), NameAndAttributes.valueOf(UIName.DE("Summe").translateToName()), //$NON-NLS-1$
                    OrganisationSubTotalState.AUTO);
        }

        ResidualMonolithHelper.turnOn(getOwner(), creationLog);
        // Unlike targetChildAdded, the rebuild revalidates first and notifies the client
        // afterwards.
        revalidateResidualStructure(creationLog);
        notifyClient();
    }

    /**
     * This hook runs after the children are rebuilt and before the optional subtotal is added; by
     * default it does nothing.
     */
    protected void appendStructure(@NotNull T target, @NotNull ReorganisationArk ark) {
    	// no implementation necessary
    }

    @Override
    protected T getTargetRootElement() {
        // The owner's target is cast to T without a check.
        return (T) getOwner().getTarget();
    }

    /**
     * restructureChildren sends every child that is neither a reusable unit nor a group through
     * this hook. By default each such child is treated like a new origin child, including a
     * notification and a revalidation per child.
     */
    protected void createTargetChildAddedForRestructure(@NotNull T child) {
        targetChildAdded(child);
    }

    /**
     * {@inheritDoc}
     * Adds the RVs index based on the referenceLogic.
     */
    @Override
    protected Set<OptionalStructureChangeHint> createAppendedResidualValuesOptionalStructureChangeHints(
            OrganisationElement parentRef) {

        final Set<OptionalStructureChangeHint> flags = super.createAppendedResidualValuesOptionalStructureChangeHints(
                parentRef);
        // Appended residual values are indexed by the calculation that excludes financial area
        // references.
        flags.add(IndexCalculation.calculateIndex(parentRef, AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation.INSTANCE));

        return flags;
    }

    /**
     * {@inheritDoc}
     * Adds the appended AreaReferences index based on the referenceLogic.
     */
    @Override
    protected Set<OptionalStructureChangeHint> createAppendedAreaReferenceOptionalStructureChangeHints(
            OrganisationElementReference appendedAreaReference) {

        final Set<OptionalStructureChangeHint> flags = super.createAppendedAreaReferenceOptionalStructureChangeHints(
                appendedAreaReference);
        // Appended area references use the variant that does not exclude area references.
        flags.add(IndexCalculation.calculateIndex(appendedAreaReference, AfterLastReferenceOrResidualValueIndexCalculation.INSTANCE));

        return flags;
    }

    @NotNull
    private PresentationType requirePresentationType() {
        // targetChildAdded, restructureChildren and targetChildMoved all require the owner's
        // presentation type and fail here when it is null.
        PresentationType type = getOwner().getPresentationType();
        if (type == null) {
            throw new IllegalStateException("snh: presentation type is null");
        }
        return type;
    }

    private void restructureChildren(T target, ReorganisationArk ark) {

        final OrganisationElement targetRef = this.getFirstCorrespondingReference(target);
        if (targetRef == null) {
            throw new IllegalStateException("snh: target reference is null");
        }


        // One flag set is shared by every child handled at this level of the recursion.
        final Set<OptionalStructureChangeHint> flags = StructureUtil.createDoNotFireFlags();
        flags.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
        final PresentationType type = requirePresentationType();

        for (final ConsolidatableElement child : (List<ConsolidatableElement>) (List) target.getChildParentSupport().getSortableChildren()) {

            // A unit held in the ark under the valuation level type for future unit children of
            // targetRef is taken out of the ark and re-parented instead of being created again.
            if (child instanceof FinancialUnit && ark.containsUnit((FinancialUnit) child, getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(targetRef, type))) {
                OrganisationElement elementRef = ark.removeUnit((FinancialUnit) child, getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(targetRef, type));
                if (elementRef == null) {
                    throw new IllegalStateException("snh: no organisation element found");
                }
                elementRef.getChildParentSupport().setParent(targetRef, flags);
            } else if (child instanceof FinancialUnitGroup) {
                OrganisationElement elementRef = getWorkspaceReferenceLogic().createUnitGroupReference(child, targetRef, type);
                elementRef.getChildParentSupport().setParent(targetRef, flags);
                restructureChildren((T) child, ark);
            } else {
                createTargetChildAddedForRestructure((T) child);
            }
        }

    }

    /**
     * {@inheritDoc}
     * Adjusts the indices of the moved reference depending on the original's new location and new index.
     */
    @Override
    public void targetChildMoved(@NotNull T newChild, @NotNull T target, @NotNull Set<OptionalStructureChangeHint> flags) {
        // Three lookups are made: the reference of target, the reference of the moved element, and
        // the reference of the moved element's new parent.
        final OrganisationElement targetRef = this.getFirstCorrespondingReference(target);
        OrganisationElement childRef = this.getFirstCorrespondingReference(newChild);
        final OrganisationElement targetParentRef = this.getFirstCorrespondingReference((ConsolidatableElement)newChild.getParent());

        Set<OptionalStructureChangeHint> movedFlags = StructureUtil.copyAndAppendDoNotFireFlags(flags);

        // When the new parent is not mirrored, an existing reference of the moved element is
        // killed. The method then returns without notifying the client or cleaning up group
        // references.
        if(targetParentRef == null) {
            if( childRef != null ) {
                // the new parent has no reference, so the node has to be removed
                childRef.kill(movedFlags);
            }
            return;
        }
        if(targetRef == null) {
            // When target has no reference, a primary reference for newChild is created below the
            // new parent's reference.
            childRef = getWorkspaceReferenceLogic().createPrimaryReference(newChild, targetParentRef, requirePresentationType());
            // For a quoted owner, a quote change enhancer is run through AccountValueStoringEngine
            // after the new reference is created.
            if(getOwner().getQuoteSupport().isQuoted())
            {
               // refresh quote if new node was added + quoted
               final QuoteConsolidationUpdateEnhancer quoteChangeEnhancer = QuoteConsolidationUpdateEnhancer.createQuoteChangeEnhancer(getOwner());
               AccountValueStoringEngine.executeEnhancer(quoteChangeEnhancer);
            }
        }

        if(childRef.getChildParentSupport().getParent() instanceof FinancialUnitResidualValue) {
            // If the reference lies below a residual value, the residual value is moved instead
            childRef = childRef.getChildParentSupport().getParent();
        }

        // The flags are extended again, and one index hint built from both calculations places the
        // moved reference below the new parent.
        movedFlags = StructureUtil.copyAndAppendDoNotFireFlags(movedFlags);
        movedFlags.add(IndexCalculation.calculateIndex(targetParentRef, new PrimaryHierarchyIndexCalculation<>(newChild), AfterLastReferenceOrResidualValueWithoutFinancialAreaReferencesIndexCalculation.INSTANCE));
        childRef.getChildParentSupport().setParent(targetParentRef, movedFlags);

        // Group references of target are cleaned up after the move. Unlike adding and removing, a
        // move does not revalidate the residual structure.
        getWorkspaceReferenceLogic().cleanUpGroupReferences(target);
        notifyClient();
    }
}
