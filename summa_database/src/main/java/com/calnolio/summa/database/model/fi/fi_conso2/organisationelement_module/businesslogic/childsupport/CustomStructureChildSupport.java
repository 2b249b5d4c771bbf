/*
 * Keeps a reference tree with a free-form layout in step with its original tree. New or moved
 * financial units get references created below a stored creation target, and removed elements have
 * their matching reference killed. The creation target is the one persisted field this class adds.
 * It is read and written through the current transaction's change manager. The `_ln_` methods map
 * that field to slot 1, after the superclass's slot 0. A full rebuild turns the residual helper
 * off, recreates every child reference (reusing archived unit references where possible), adds a
 * subtotal for areas, then turns the helper on again and revalidates.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Child support for reference elements with a free custom structure.
 */
public class CustomStructureChildSupport<T extends ConsolidatableElement<T>> extends AbstractReferenceChildSupport<T> implements DefaultObjectGraphMember
{
    /**
     * Backing slot for the creation target. Ordinary code reaches it only through readField and
     * writeField in the current transaction. Only the `_ln_` field accessors touch it directly.
     */
    private OrganisationElement creationTarget;


    /**
     * Logical index of the creation target among this class's own fields. readField and writeField
     * add 1, so index 0 lands on slot 1, which `_ln_getFieldValue` resolves to creationTarget.
     */
    private static int creationTargetIndex = 0;
    private static int defaultFieldIndex = 1;



    /**
     * Constructor.
     *
     * @param creationTarget the owning reference, also used as initial creation target
     */
    public CustomStructureChildSupport(OrganisationElementReference creationTarget)
    {
        // The owner is also the first creation target. It has the same retrograde level as itself,
        // so validation in setCreationTarget cannot reject it.
        super(creationTarget);
        setCreationTarget(creationTarget);
    }


    /**
     * Restores from XML. The creation target comes from the "creationTarget" attribute that
     * getLNElement writes.
     */
    public CustomStructureChildSupport(LNElement element)
    {
        super(element);
        // Writes the field directly without calling validateCreationTarget, so a restored target
        // is taken as stored.
        restoreCreationTarget(element);
    }


    @Override
    public void targetChildAdded(@NotNull T child)
    {
        Transaction transaction = Transaction.current();

        // Only financial units get a reference of their own. Any other child type is ignored here
        // and triggers neither notification nor revalidation.
        if (child instanceof FinancialUnit)
        {
            // create reference below the creation target
            StructureUtil.createFinancialUnitReference(child, (OrganisationElement) this.readField(creationTargetIndex, transaction),
                    this, null);

            notifyClient(); // do notify

            // Revalidation runs after the reference exists, so the residual structure already
            // accounts for the new unit.
            revalidateResidualStructure("Neues Kind in Originalstruktur (" + child.getNameAsString() + "|Class: " + child.getClass().getName() + ")");
        }
    }


    @Override
    public void targetChildRemoved(T child, Set<OptionalStructureChangeHint> hints)
    {
        // Runs for every child type, unlike the add path. A child with no corresponding reference
        // only leads to revalidation.
        killCorrespondingReference(child, hints);

        revalidateResidualStructure("Kind entfernt in Originalstruktur (" + child.getNameAsString() + "|Class: " + child.getClass().getName() + ")");
    }


    @Override
    public void targetChildAddedAt(@NotNull T child)
    {
        Transaction transaction = Transaction.current();

        // Same handling as targetChildAdded: a unit reference is created under the stored creation
        // target, then the client is notified and the structure revalidated.
        if (child instanceof FinancialUnit)
        {
            // create reference below the creation target
            StructureUtil.createFinancialUnitReference(child, (OrganisationElement) this.readField(creationTargetIndex, transaction),
                    this, null);

            notifyClient(); // do notify

            revalidateResidualStructure("Neues Kind in Originalstruktur (" + child.getNameAsString() + "|Class: " + child.getClass().getName() + ")");
        }
    }


    @Override
    public void targetChildRemovedAt(@NotNull T child)
    {
        // No hints arrive with this callback, so an empty set is passed.
        // killCorrespondingReference then adds only the do-not-fire flags.
        killCorrespondingReference(child, Collections.<OptionalStructureChangeHint>emptySet());
        revalidateResidualStructure("Kind entfernt in Originalstruktur (" + child.getNameAsString() + "|Class: " + child.getClass().getName() + ")");
    }


    @Override
    public void targetChildMoved(@NotNull final T child, @NotNull T newParentElement, @NotNull Set<OptionalStructureChangeHint> moveHints)
    {
        if (child instanceof FinancialUnit)
        {
            // Only used together with the child's own lookup. A new reference is created only when
            // neither the new parent nor the child has a corresponding reference.
            OrganisationElement newParentReference = this.getFirstCorrespondingReference(newParentElement);
            OrganisationElement childToAddReference = getFirstCorrespondingReference(child);
            OrganisationElement targetRoot = getCreationTarget(); // root for new reference
            // Copies the caller's hints and adds do-not-fire flags, so the caller's set stays
            // unchanged.
            Set<OptionalStructureChangeHint> hints = StructureUtil.copyAndAppendDoNotFireFlags(moveHints);

            try
            {
                // neither the new parent nor the child has a reference yet
                if (newParentReference == null && childToAddReference == null)
                {
                    // create new reference in target root
                    OrganisationElement newReference = getWorkspaceReferenceLogic().createIndividualReference(child,
                            targetRoot, requirePresentationType(), null);
                    // The new reference is attached to the creation target, not to a reference of
                    // the new parent, which has none in this branch.
                    newReference.getChildParentSupport().setParent(targetRoot, hints);
                }


            }
            catch (IllegalUserActionException e)
            {
                throw unwrapAction(e);
            }

            try
            {
                if (newParentElement instanceof FinancialUnitGroup)
                {
                    // Moving into a group triggers a cleanup of the group's old reference tree,
                    // whether or not a reference was created above.
                    getWorkspaceReferenceLogic().cleanUpOldGroupReferencesTree(newParentElement);
                }

            }
            catch (IllegalUserActionException e)
            {
                throw unwrapAction(e);
            }

            notifyClient(); // do notify
        }

        else if (child instanceof FinancialUnitGroup)
        {
            // we need to restructure references of all nested FinancialUnits
            // -> do this by calling targetChildMoved recursively
            Iterator<T> descendants = createOriginalTreeIterator(child);
            // The filter yields an element only when it is a financial unit other than the moved
            // group itself; it returns null for everything else. For example, moving group G
            // holding units U1 and U2 leads to targetChildMoved(U1, newParent) and
            // targetChildMoved(U2, newParent).
            Iterator<FinancialUnit> nestedUnits = new IteratorUtil.TypeFilterIterator<FinancialUnit, T>(descendants)
            {
                @Override
                public FinancialUnit filter(T param)
                {
                    return !Util.equals(param, child) && (param instanceof FinancialUnit) ? ((FinancialUnit) param) : null;
                }
            };
            while (nestedUnits.hasNext())
            {
                // Each nested unit is handled with the group's new parent and the original move
                // hints. Each recursive call makes its own copy with the do-not-fire flags.
                targetChildMoved((T) (ConsolidatableElement) nestedUnits.next(), newParentElement, moveHints);
            }
        }
    }


    @Override
    public void targetChildMovedAt(@NotNull T childToAdd)
    {
        Transaction transaction = Transaction.current();

        if (childToAdd instanceof FinancialUnit)
        {
            OrganisationElement childToAddReference = getFirstCorrespondingReference(childToAdd);

            // An existing reference is left where it is; no reference is moved in this callback.
            // The client is notified only when one is created.
            if (childToAddReference == null)
            {
                // create new reference below the creation target
                getWorkspaceReferenceLogic().createIndividualReference(childToAdd,
                        (OrganisationElement) this.readField(creationTargetIndex, transaction), requirePresentationType(), null)
                        .getChildParentSupport().setParent((OrganisationElement) this.readField(creationTargetIndex, transaction), StructureUtil.createDoNotFireFlags());

                notifyClient(); // do notify
            }
        }

    }


    @Override
    public final void handleSort(@NotNull List<T> summaTreeDataElements)
    {
        // nothing to sort
    }


    @Override
    @NotNull
    public ReferenceChildSupport<T> createCopy(@NotNull OrganisationElementReference owner)
    {
        // The copy gets the new owner as its creation target. cloneChildren can then move that
        // target to the node matching the source's target.
        return new CustomStructureChildSupport<T>(owner);
    }


    @Override
    public void cloneChildren(@NotNull OrganisationElementReference sourceRoot, @NotNull ReferenceChildSupport<T> sourceChildSupport)
    {
        Transaction transaction = Transaction.current();

        // find target element for creationTarget of original tree
        List<OrganisationElement> thisNodes = new ArrayList<OrganisationElement>();
        // The two lists act as parallel breadth-first queues. thisNodes walks the source tree from
        // sourceRoot, and sourceNodes walks this support's own tree from the owner. An entry in
        // one list is paired with the entry at the same position in the other.
        List<OrganisationElement> sourceNodes = new ArrayList<OrganisationElement>();
        thisNodes.add(sourceRoot);
        sourceNodes.add(getOwner());
        while (!thisNodes.isEmpty())
        {
            OrganisationElement thisNode = thisNodes.remove(0);
            OrganisationElement sourceNode = sourceNodes.remove(0);
            try
            {
                // Nodes are compared by identity with the source support's creation target. The
                // cast requires the source support to be a CustomStructureChildSupport.
                if (thisNode == ((CustomStructureChildSupport<T>) sourceChildSupport).readField(creationTargetIndex, transaction))
                {
                    // found corresponding target
                    setCreationTarget(sourceNode);
                    break;
                }
            }
            catch (IllegalUserActionException e)
            {
                throw unwrapAction(e);
            }
            thisNodes.addAll(thisNode.getChildParentSupport().getSortableChildren());
            // Children are enqueued in lockstep from getSortableChildren. The pairing stays
            // positional only while both trees have the same child counts and order.
            sourceNodes.addAll(sourceNode.getChildParentSupport().getSortableChildren());
        }
    }


    /**
     * Sets the value for {@link #creationTarget}. The new parent must be from the same retrograde level
     * as the owner!
     *
     * @param creationTarget the new parent
     */
    public void setCreationTarget(OrganisationElement creationTarget)
    {
        Transaction transaction = Transaction.current();
        try
        {
            // Validation and the write happen only when the value changes, so setting the current
            // target again is a no-op.
            if (!Util.equals(creationTarget, (OrganisationElement)this.readField(creationTargetIndex, transaction)))
            {
                validateCreationTarget(creationTarget);
                // Writes through the change manager of the current transaction, not into the raw
                // field.
                this.writeField(creationTarget, creationTargetIndex, transaction);
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
    }


    /**
     * @return the current value of {@link #creationTarget}.
     */
    public OrganisationElement getCreationTarget()
    {
        Transaction transaction = Transaction.current();
        return (OrganisationElement) this.readField(creationTargetIndex, transaction);
    }


    @Override
    public void kill(@NotNull Set<OptionalStructureChangeHint> hints)
    {
        // Clears the creation target before the superclass kill runs. Null skips the
        // retrograde-level check.
        setCreationTarget(null);
        super.kill(hints);
    }


    @Override
    protected T getTargetRootElement()
    {
        return (T) getOwner().getTarget();
    }


    @Override
    protected final void recreateTargetStructure(T updateRoot, ReorganisationArk ark)
    {
        // The same text is passed to turnOff, turnOn and the revalidation. The German text reads
        // "rebuild of the structure for" plus the element name and class.
        String snapShotExplanation = "Neuaufbau der Struktur f\u00fcr " + updateRoot.getNameAsString() + "|Class: " + updateRoot.getClass().getName();
        try
        {
            // The residual helper stays off while references are rebuilt and is switched back on
            // afterwards, right before revalidation.
            ResidualMonolithHelper.turnOff(getOwner(), snapShotExplanation);
            recreateChildReferences(updateRoot, ark, true);
            // Hook for subclasses. It runs after the references mirroring the original tree are
            // rebuilt and before the optional area subtotal is added.
            appendStructure(updateRoot, ark);
            // add SubTotal if target is an area
            if (updateRoot instanceof FinancialArea)
            {
                // Areas get a subtotal named "Summe" in direct state after their children are in
                // place.
                StructureUtil.addOptionalSubTotal(this, updateRoot, getOwner(), NameAndAttributes.valueOf(UIName.DE("Summe").translateToName()), OrganisationSubTotalState.DIRECT);
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
        ResidualMonolithHelper.turnOn(getOwner(), snapShotExplanation);
        revalidateResidualStructure(snapShotExplanation);
    }


    /**
     * This child support implementation does not append elements after recreating the existing reference structure.
     *
     * @param updateRoot    update root involved in this update
     * @param updateArk     the reorganisation ark that has been generated for the update, containing the old elements.
     */
    protected void appendStructure(@NotNull T updateRoot, @NotNull ReorganisationArk updateArk)
    {
        // does nothing
    }


    private void validateCreationTarget(OrganisationElement creationTarget)
    {
        try
        {
            // A null target is accepted. A non-null target must have the same retrograde level as
            // the owner; otherwise a user-facing German error names the owner's label and locale
            // name.
            if (creationTarget != null && RetrogradeServerUtil.findRetrogradeLevel(getOwner()) !=
                    RetrogradeServerUtil.findRetrogradeLevel(creationTarget))
            {
                throw new IllegalUserActionException(UIText.textDE("Bitte w\u00e4hlen Sie ein Organisationselement, das der %1 '%2' zugeordnet ist!")
                        .param("%1", (Data) getOwner().getMetaData().getLabelName())
                        .param("%2", getOwner().getModelLocaleName())
                        .build());
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
    }


    private void killCorrespondingReference(T originalTreeNode, Set<OptionalStructureChangeHint> hints)
    {
        OrganisationElement child = this.getFirstCorrespondingReference(originalTreeNode);
        try
        {
            if (child != null)
            {
                // Rebinds the parameter to a copy with do-not-fire flags, so the caller's set is
                // not modified.
                hints = StructureUtil.copyAndAppendDoNotFireFlags(hints);

                child.kill(hints);

                notifyClient(); // do notify
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
    }


    private void recreateChildReferences(T root, ReorganisationArk ark, boolean currentRootIsTranslationElement)
    {
        // The whole rebuild uses one hint set. It suppresses events and parent value updates for
        // every attached reference.
        final Set<OptionalStructureChangeHint> hints = StructureUtil.createDoNotFireFlags();
        hints.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);

        PresentationType presentationType = requirePresentationType();

        List<T> children = (List<T>) (List) root.getChildParentSupport().getSortableChildren();
        for (T originalChild : children)
        {
            // Finds the reference that should become this child's parent. It follows the child's
            // parent index path, relative to the target root, inside the owner's reference tree.
            OrganisationElement target = StructureUtil.getReference(
                    StructureUtil.getParentIndexPathRelativeToTargetRootElement(originalChild, getTargetRootElement()), getOwner());
            OrganisationElement reference;
            try
            {
                // get from reorganisation ark if it is contained there, otherwise, create new reference
                if (originalChild instanceof FinancialUnit && ark.containsUnit((FinancialUnit) originalChild,
                        getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(target, presentationType)))
                {
                    reference = ark.removeUnit((FinancialUnit) originalChild,
                            getWorkspaceReferenceLogic().getBookingValuationLevelTypeForFutureUnitChildren(target, presentationType));
                }
                else
                {
                    // Non-units, and units with no archived reference, get a new individual
                    // reference with the owner's presentation type.
                    reference = getWorkspaceReferenceLogic().createIndividualReference(originalChild, target, presentationType, null);
                }
            }
            catch (IllegalUserActionException e)
            {
                throw unwrapAction(e);
            }

            assert reference != null : "snh: newElement is null";

            // The reference is attached before recursing, so the grandchildren's path lookup runs
            // against a tree that already holds this child's reference.
            reference.getChildParentSupport().setParent(target, hints);
            recreateChildReferences(originalChild, ark, false);
        }
    }


    @Override
    @NotNull
    public LNElement getLNElement(@NotNull String name)
    {
        LNElement element = super.getLNElement(name);
        // Needs a non-null creation target; with null, getObjectID cannot be called. The attribute
        // is read back by restoreCreationTarget.
        element.setAttribute("creationTarget", XMLUtil.toString(getCreationTarget().getObjectID()));
        return element;
    }


    private void restoreCreationTarget(LNElement element)
    {
        Transaction transaction = Transaction.current();
        // Resolves the stored object id through the XML restore context, which throws a runtime
        // exception on failure.
        OrganisationElement creationTarget = (OrganisationElement) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "creationTarget");
        this.writeField(creationTarget, creationTargetIndex, transaction);
    }


    @NotNull
    private PresentationType requirePresentationType()
    {
        // Every reference-creating path calls this. An owner without a presentation type makes
        // those paths fail with an IllegalStateException.
        PresentationType presentationType = getOwner().getPresentationType();
        try
        {
            if (presentationType == null)
            {
                throw new IllegalStateException("snh: presentation type");
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
        return presentationType;
    }

    // index 0 belongs to the superclass, index 1 is creationTarget

    @Override
    public Object _ln_getFieldValue(int index)
    {
        try {
            // Slot 0 is delegated to the superclass. Slot 1 maps to creationTarget, and any other
            // index ends in the IllegalStateException below.
            if (index < 1)
                return super._ln_getFieldValue(index);

            switch (index - 1)
            {
                case 0:
                    return this.creationTarget;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        try {
            if (index < 1)
            {
                super._ln_setFieldValue(index, value); return;
            }

            switch (index - 1)
            {
                case 0:
                    // Sets the raw field by slot number. The same index layout as
                    // `_ln_getFieldValue` applies.
                    this.creationTarget = (OrganisationElement) value; return;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount()
    {
        // Counts both slots: one from the superclass and creationTarget.
        return 2;
    }

    @Override
    public String _ln_getFieldName(int index)
    {
        try {
            if (index < 1)
                return super._ln_getFieldName(index);

            switch (index - 1)
            {
                case 0:
                    return "creationTarget";
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index)
    {
        try {
            if (index < 1)
                return super._ln_isSwappedField(index);

            switch (index - 1)
            {
                case 0:
                    // creationTarget is a regular field, not swapped data.
                    return false;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapAction(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object readField(int index, Transaction txn)
    {
        // Translates this class's field index to its slot by adding 1 and reads the value the
        // current transaction sees.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 1, txn);
    }

    private void writeField(Object value, int index, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, index + 1, value, txn);
    }

    private Object readSwapField23(int index, Transaction txn)
    {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField23(Object value, int index, Transaction txn)
    {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Returns the given exception unchanged, so each "throw unwrapAction(e)" rethrows the same
     * object.
     */
    private static IllegalUserActionException unwrapAction(IllegalUserActionException e)
    {
        return e;
    }


    public CustomStructureChildSupport(LogConstructorElement element)
    {
        // Delegates entirely to the superclass. Unlike the LNElement constructor, it reads no
        // creationTarget attribute.
        super(element);
    }

    public CustomStructureChildSupport(InstanceConstructorElement element)
    {
        super(element);
    }

}
