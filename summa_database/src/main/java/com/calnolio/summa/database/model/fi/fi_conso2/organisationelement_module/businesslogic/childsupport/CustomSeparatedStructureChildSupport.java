/*
 * Keeps a reference structure that mirrors an original organisation tree in two separated parts,
 * one at the individual financial statement level and one at the consolidation booking level. Two
 * creation targets, stored as transactional persistent fields, name the elements under which new
 * financial unit references are placed, one target per level. Callbacks from the original tree
 * (add, remove, move) create, remove or ensure these references, then notify the client and
 * revalidate the residual structure. recreateTargetStructure rebuilds both parts, reusing
 * references parked in a ReorganisationArk. The targets start as the owner, are restored from XML
 * object IDs on load, remapped by cloneChildren and cleared by kill.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import ln.base_data.Data;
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

public class CustomSeparatedStructureChildSupport<T extends ConsolidatableElement<T>> extends AbstractReferenceChildSupport<T>
        implements DefaultObjectGraphMember {
    /**
     * Logical indexes of this class's persistent fields, as used by readFieldValue and
     * writeFieldValue; each is shifted by one to reach the persistent slot, because slot 0 is
     * handled by the superclass.
     */
    private static int individualFinancialStatementIndex = 0;
    private static int consolidationBookingIndex = 1;
    private static int reservedIndex = 2;

    /**
     * Backing fields, read and written only through the _ln_ field accessors below; the rest of
     * the class goes through readFieldValue and writeFieldValue so that reads and writes pass
     * through the transaction's change manager.
     */
    private OrganisationElement individualFinancialStatementCreationTarget;
    private OrganisationElement consolidationBookingCreationTarget;

    /**
     * Both creation targets default to the owner itself, so a new unit's references land directly
     * under the owner until a target is changed.
     */
    public CustomSeparatedStructureChildSupport(@NotNull OrganisationElementReference owner) {
        super(owner);
        // The owner is compared with the current value and then checked against its own retrograde
        // level, which always matches, so this never throws.
        setConsolidationBookingCreationTarget(owner);
        setIndividualFinancialStatementCreationTarget(owner);
    }

    /**
     * Loads the persistence XML.
     *
     * @param xml the XML data
     */
    @SuppressWarnings("unused")
    public CustomSeparatedStructureChildSupport(@NotNull LNElement xml) {
        // Restores the two creation targets from the object ID attributes that getLNElement
        // writes.
        super(xml);
        restoreCreationTargets(xml);
    }

    @Override
    public void targetChildAdded(@NotNull T child) {
        // A FinancialUnit gets two references, one under each creation target, tagged with the
        // matching booking valuation level; other child types get no reference here and cause no
        // notification.
        Transaction tx = Transaction.current();
        if (child instanceof FinancialUnit) {
            StructureUtil.createFinancialUnitReference(child,
                    (OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx), this,
                    BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT);
            StructureUtil.createFinancialUnitReference(child,
                    (OrganisationElement) readFieldValue(consolidationBookingIndex, tx), this,
                    BookingValuationLevelType.CONSOLIDATION_BOOKING);
            notifyClient();
            revalidateResidualStructure("Neues Kind in Originalstruktur (" + child.getNameAsString() + "|Class: " +
                    child.getClass().getName() + ")");
        }
    }

    @Override
    public void targetChildRemoved(T target, Set<OptionalStructureChangeHint> flags) {
        // Removes the first matching reference once for any child, and a second time for a
        // FinancialUnit to cover the second reference that was created for it at the other level.
        killFirstCorrespondingReference(target, flags);
        if (target instanceof FinancialUnit) {
            killFirstCorrespondingReference(target, flags);
        }
        // Unlike the add path, notification and revalidation happen for every removed child, not
        // just for units.
        notifyClient();
        revalidateResidualStructure("Kind entfernt in Originalstruktur (" + target.getNameAsString() + "|Class: " +
                target.getClass().getName() + ")");
    }

    @Override
    public void targetChildAddedAt(@NotNull T child) {
        // Same handling as targetChildAdded: two references for a unit, one per level, then notify
        // and revalidate.
        Transaction tx = Transaction.current();
        if (child instanceof FinancialUnit) {
            StructureUtil.createFinancialUnitReference(child,
                    (OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx), this,
                    BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT);
            StructureUtil.createFinancialUnitReference(child,
                    (OrganisationElement) readFieldValue(consolidationBookingIndex, tx), this,
                    BookingValuationLevelType.CONSOLIDATION_BOOKING);
            notifyClient();
            revalidateResidualStructure("Neues Kind in Originalstruktur (" + child.getNameAsString() + "|Class: " +
                    child.getClass().getName() + ")");
        }
    }

    @Override
    public void targetChildRemovedAt(@NotNull T child) {
        // Passes an empty hint set, so only the do-not-fire flags that
        // killFirstCorrespondingReference appends reach the removed references.
        killFirstCorrespondingReference(child, Collections.<OptionalStructureChangeHint>emptySet());
        if (child instanceof FinancialUnit) {
            killFirstCorrespondingReference(child, Collections.<OptionalStructureChangeHint>emptySet());
        }
        notifyClient();
        revalidateResidualStructure("Kind entfernt in Originalstruktur (" + child.getNameAsString() + "|Class: " +
                child.getClass().getName() + ")");
    }

    /**
     * Ensure this change brings no inconsistencies within the structure.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void targetChildMoved(@NotNull T child, @NotNull T newParent, @NotNull Set<OptionalStructureChangeHint> flags) {
        // For a unit, each level gets a reference only if one of that level is missing, so a
        // repeated move creates no duplicates; no reference is removed here.
        Transaction tx = Transaction.current();
        if (child instanceof FinancialUnit) {
            ensureReferenceAtLevel(child, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT,
                    (OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx), flags);
            ensureReferenceAtLevel(child, BookingValuationLevelType.CONSOLIDATION_BOOKING,
                    (OrganisationElement) readFieldValue(consolidationBookingIndex, tx), flags);
            notifyClient();
            // After a unit moves into a group, stale group references in the target tree are
            // cleaned up starting from the new parent.
            if (newParent instanceof FinancialUnitGroup) {
                getWorkspaceReferenceLogic().cleanUpOldGroupReferencesTree(newParent);
            }
        } else if (child instanceof FinancialUnitGroup) {
            // For a moved group, every FinancialUnit in its original subtree, except the group
            // itself, is handled as if it had been moved alone, with the same new parent and
            // flags.
            Iterator it = createOriginalTreeIterator(child);
            Iterator unitIt = new IteratorUtil.TypeFilterIterator<FinancialUnit, T>(it) {
                @Override
                public FinancialUnit filter(T element) {
                    if (!Util.equals(element, child) && element instanceof FinancialUnit) {
                        return (FinancialUnit) element;
                    } else {
                        return null;
                    }
                }
            };
            while (unitIt.hasNext()) {
                targetChildMoved((T) (ConsolidatableElement) (FinancialUnit) unitIt.next(), newParent, flags);
            }
        }
    }

    @Override
    public void targetChildMovedAt(T child) {
        Transaction tx = Transaction.current();
        if (child instanceof FinancialUnit) {
            // Unlike targetChildMoved, this checks for any corresponding reference at all, without
            // filtering by level: a single existing reference of either level blocks creation of
            // both.
            Iterator<OrganisationElement> it = getCorrospondingReferenceIterator(child);
            // only create references if none exist yet
            if (!it.hasNext()) {
                StructureUtil.createFinancialUnitReference(child,
                        (OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx), this,
                        BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT);
                StructureUtil.createFinancialUnitReference(child,
                        (OrganisationElement) readFieldValue(consolidationBookingIndex, tx), this,
                        BookingValuationLevelType.CONSOLIDATION_BOOKING);
                notifyClient();
            }
        }
    }

    @Override
    public void handleSort(@NotNull List<T> sortedChildren) {
        //do nothing
    }

    @Override
    @NotNull
    public ReferenceChildSupport<T> createCopy(@NotNull OrganisationElementReference owner) {
        // The copy starts with both creation targets set to the new owner; cloneChildren can then
        // redirect them.
        return new CustomSeparatedStructureChildSupport<T>(owner);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void cloneChildren(@NotNull OrganisationElementReference target,
                              @NotNull ReferenceChildSupport<T> sourceCS) {
        Transaction tx = Transaction.current();
        // Walks the source hierarchy and this owner's hierarchy breadth-first in lockstep, pairing
        // elements by their position; the pairing is only correct when both trees have the same
        // shape and child order, and a shorter tree on this side makes remove throw
        // NoSuchElementException.
        Queue<OrganisationElement> sourceHierarchieQueue = new LinkedList<OrganisationElement>();
        Queue<OrganisationElement> targetHierarchieQueue = new LinkedList<OrganisationElement>();
        // The given reference is the root of the walk on the source side; this support's owner is
        // the root on this side.
        sourceHierarchieQueue.add(target);
        targetHierarchieQueue.add(getOwner());

        while (!sourceHierarchieQueue.isEmpty()) {
            OrganisationElement sourceElement = sourceHierarchieQueue.remove();
            OrganisationElement targetElement = targetHierarchieQueue.remove();
            // Compares by identity: when the source element is one of the source support's
            // creation targets, the element at the same position here becomes the corresponding
            // target of this support.
            if (sourceElement == ((CustomSeparatedStructureChildSupport<T>) sourceCS).readFieldValue(individualFinancialStatementIndex, tx)) {
                setIndividualFinancialStatementCreationTarget(targetElement);
            }
            if (sourceElement == ((CustomSeparatedStructureChildSupport<T>) sourceCS).readFieldValue(consolidationBookingIndex, tx)) {
                setConsolidationBookingCreationTarget(targetElement);
            }

            sourceHierarchieQueue.addAll(sourceElement.getChildParentSupport().getSortableChildren());
            targetHierarchieQueue.addAll(targetElement.getChildParentSupport().getSortableChildren());
        }
    }

    @NotNull
    public OrganisationElement getIndividualFinancialStatementCreationTarget() {
        Transaction tx = Transaction.current();
        return (OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx);
    }

    @NotNull
    public OrganisationElement getConsolidationBookingCreationTarget() {
        Transaction tx = Transaction.current();
        return (OrganisationElement) readFieldValue(consolidationBookingIndex, tx);
    }

    void setIndividualFinancialStatementCreationTarget(OrganisationElement newCreationTarget) {
        // Writing only when the value differs also skips validation, so setting the current target
        // again never throws.
        Transaction tx = Transaction.current();
        if (!Util.equals(newCreationTarget, (OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx))) {
            //only save if different
            validateRetrogradeLevel(newCreationTarget);
            writeFieldValue(newCreationTarget, individualFinancialStatementIndex, tx);
        }
    }

    void setConsolidationBookingCreationTarget(OrganisationElement newCreationTarget) {
        Transaction tx = Transaction.current();
        if (!Util.equals(newCreationTarget, (OrganisationElement) readFieldValue(consolidationBookingIndex, tx))) {
            //only save if different
            validateRetrogradeLevel(newCreationTarget);
            writeFieldValue(newCreationTarget, consolidationBookingIndex, tx);
        }
    }

    @Override
    public void kill(@NotNull Set<OptionalStructureChangeHint> extraHints) {
        // Clears both targets before the superclass kill; null passes validation because
        // validateRetrogradeLevel ignores null.
        setConsolidationBookingCreationTarget(null);
        setIndividualFinancialStatementCreationTarget((OrganisationElement) null);
        super.kill(extraHints);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T getTargetRootElement() {
        return (T) getOwner().getTarget();
    }

    @Override
    protected final void recreateTargetStructure(T ancestor, ReorganisationArk ark) {
        // Text used to label the disable/enable bracket and the final revalidation.
        String desc = "Neuaufbau der Struktur für " + ancestor.getNameAsString() +
                "|Class: " + ancestor.getClass().getName();

        // Residual handling for the owner is switched off during the rebuild and back on
        // afterwards, and revalidation runs once at the end rather than for each attached
        // reference.
        ResidualMonolithHelper.turnOff(getOwner(), desc);
        // The steps run in this sequence: individual statement references directly under the
        // owner, an optional subtotal for a FinancialArea, a unit group holding the consolidation
        // booking references, then a second optional subtotal.
        rebuildChildReferences(ancestor, getOwner(), ark,
                BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT);
        if (ancestor instanceof FinancialArea) {
            StructureUtil.addOptionalSubTotal(this, ancestor, getOwner(),
                    UIName.nameDE("Summe vor Konsolidierung %1"),
                    ancestor.getNameData(), OrganisationSubTotalState.DIRECT);
        }
        createUnitGroupStructure(ancestor, ark, BookingValuationLevelType.CONSOLIDATION_BOOKING);
        if (ancestor instanceof FinancialArea) {
            StructureUtil.addOptionalSubTotal(this, ancestor, getOwner(),
                    UIName.nameDE("Konzernergebnis %1"),
                    ancestor.getNameData(), OrganisationSubTotalState.DIRECT);
        }

        ResidualMonolithHelper.turnOn(getOwner(), desc);
        revalidateResidualStructure(desc);

    }

    private void validateRetrogradeLevel(OrganisationElement newCreationTargetElement) {
        OrganisationElementReference ownerOERef = getOwner();
        // A null target is accepted; any other target must have the same retrograde level as the
        // owner, otherwise a user-facing error naming the owner's label and name is thrown and the
        // write is skipped.
        if (newCreationTargetElement != null &&
                RetrogradeServerUtil.findRetrogradeLevel(ownerOERef) !=
                        RetrogradeServerUtil.findRetrogradeLevel(newCreationTargetElement)) {
            throw new IllegalUserActionException(UIText.textDE("Bitte wählen Sie ein Organisationselement, " +
                    "das der %1 '%2' zugeordnet ist!")
                    .param("%1", (Data) getOwner().getMetaData().getLabelName())
                    .param("%2", getOwner().getModelLocaleName())
                    .build());
        }
    }

    private void createUnitGroupStructure(@NotNull T ancestor, @NotNull ReorganisationArk ark,
                                          @NotNull BookingValuationLevelType type) {

        OrganisationElementReference parent = getOwner();

        // Creates the unit group with the owner's display currencies and attaches it to the owner
        // without firing change events, then fills it with references for the ancestor's children
        // at the given level.
        OrganisationElement unitGroupRef = getWorkspaceReferenceLogic().createUnitGroupIndividual(
                parent, ark.getDisplayCurrencies(parent));

        unitGroupRef.getChildParentSupport().setParent(parent, StructureUtil.createDoNotFireFlags());

        rebuildChildReferences(ancestor, unitGroupRef, ark, type);
    }

    private void ensureReferenceAtLevel(
            T child,
            BookingValuationLevelType type,
            OrganisationElement parent,
            Set<OptionalStructureChangeHint> flags) {
        // Keeps only FinancialUnitReferences of the requested level among the child's
        // corresponding references.
        Iterator<OrganisationElement> it = getCorrospondingReferenceIterator(child);
        it = new IteratorUtil.FilterIterator<OrganisationElement>(it) {
            @Override public boolean accept(OrganisationElement organisationElement) {
                return organisationElement instanceof FinancialUnitReference &&
                        organisationElement.getBookingValuationLevelType() == type;
            }
        };
        // The new reference is created for the child at the given parent and level, then attached
        // with a copy of the caller's flags extended by the do-not-fire flags, so the caller's set
        // is left unchanged.
        if (!it.hasNext()) {
            // create reference and insert
            List<OrganisationElement> refs = IteratorUtil.buildList(IteratorUtil.getSingleIterator(
                    getWorkspaceReferenceLogic().createIndividualReference(
                            child, parent, requirePresentationType(), type)));
            if (refs.size() > 1) {
                throw new IllegalStateException("snh: more then one reference with same booking valuation level type in structure.");
            }

            flags = StructureUtil.copyAndAppendDoNotFireFlags(flags);
            refs.get(0).getChildParentSupport().setParent(parent, flags);
        }
    }

    @NotNull
    private PresentationType requirePresentationType() {
        // Creating individual references needs the owner's presentation type; an owner without one
        // stops the operation with IllegalStateException.
        PresentationType type = getOwner().getPresentationType();
        if (type == null) {
            throw new IllegalStateException("snh: presentation type");
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private void rebuildChildReferences(
            T ancestorElement,
            OrganisationElement parent,
            ReorganisationArk ark,
            @NotNull BookingValuationLevelType type) {
        // One flag set serves all children of this call: no change events and no update of parent
        // values while the structure is rebuilt; each recursive call builds its own set.
        Set<OptionalStructureChangeHint> flags = StructureUtil.createDoNotFireFlags();
        flags.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
        // Depth-first rebuild: each child of the original ancestor gets a reference under the
        // given parent, and the child's own children are then handled beneath that reference.
        for (T child : (List<T>) (List) ancestorElement.getChildParentSupport().getSortableChildren()) {

            OrganisationElement refElement;
            // A unit already parked in the ark for this level is taken out and reused, so it is
            // reused at most once; every other child, including units not parked, gets a new
            // reference with the parent's display currencies.
            if (child instanceof FinancialUnit && ark.containsUnit((FinancialUnit) child, type)) {
                refElement = ark.removeUnit((FinancialUnit) child, type);
            } else {
                //  create new individual reference
                refElement = getWorkspaceReferenceLogic().createIndividualReference(
                        child, parent, requirePresentationType(), type,
                        ark.getDisplayCurrencies(parent));
            }
            // This check runs only when Java assertions are enabled.
            assert refElement != null : "snh: structure corrupt";
            // attach
            refElement.getChildParentSupport().setParent(parent, flags);

            rebuildChildReferences(child, refElement, ark, type);
        }
    }

    private void killFirstCorrespondingReference(T target, Set<OptionalStructureChangeHint> flags) {
        // Does nothing when the target has no corresponding reference; otherwise the reference is
        // killed with the caller's hints plus the do-not-fire flags.
        OrganisationElement reference = getFirstCorrespondingReference(target);
        if (reference != null) {
            reference.kill(StructureUtil.copyAndAppendDoNotFireFlags(flags));
        }
    }

    @Override
    @NotNull
    public LNElement getLNElement(@NotNull String tag) {
        Transaction tx = Transaction.current();

        // Stores both creation targets by object ID, so both must be set when saving;
        // restoreCreationTargets reads these same two attribute names.
        LNElement xml = super.getLNElement(tag);

        xml.setAttribute("individualFinancialStatementCreationTargetOID",
                XMLUtil.toString(((OrganisationElement) readFieldValue(individualFinancialStatementIndex, tx)).getObjectID()));
        xml.setAttribute("consolidationBookingCreationTargetOID",
                XMLUtil.toString(((OrganisationElement) readFieldValue(consolidationBookingIndex, tx)).getObjectID()));
        return xml;
    }

    private void restoreCreationTargets(LNElement element) {
        Transaction tx = Transaction.current();

        // Writes the restored targets directly, without the equality check or retrograde
        // validation done by the setters; a missing or unresolvable ID ends in a runtime
        // exception.
        writeFieldValue((OrganisationElement) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
                "individualFinancialStatementCreationTargetOID"),
                individualFinancialStatementIndex, tx);
        writeFieldValue((OrganisationElement) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "consolidationBookingCreationTargetOID"),
                consolidationBookingIndex, tx);
    }


    //==============================================================================================
    // Persistent field access
    //==============================================================================================
    public CustomSeparatedStructureChildSupport(LogConstructorElement sce) { super(sce); }
    public CustomSeparatedStructureChildSupport(InstanceConstructorElement ice) { super(ice); }
    @Override
    public Object _ln_getFieldValue( int index ) {
        // Slot 0 belongs to the superclass; slots 1 and 2 are the individual statement and
        // consolidation booking targets, which is why the field count is 3.
        if (index < 1) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 1) {
        case 0: return individualFinancialStatementCreationTarget;
        case 1: return consolidationBookingCreationTarget;
        }
        // Any slot above 2 is rejected.
        throw new IllegalStateException("wrong index: " + index);
    }
    @Override
    public void _ln_setFieldValue( int index, Object value ) {
        if (index < 1) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 1) {
        // Casts the value, so storing anything that is not an OrganisationElement throws
        // ClassCastException.
        case 0: individualFinancialStatementCreationTarget = (OrganisationElement)value; return;
        case 1: consolidationBookingCreationTarget = (OrganisationElement)value; return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() { return 3; }
    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 1) {
            return super._ln_getFieldName(fieldIndex);
        }
        switch (fieldIndex - 1) {
        case 0: return "individualFinancialStatementCreationTarget";
        case 1: return "consolidationBookingCreationTarget";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 1) {
            return super._ln_isSwappedField(fieldIndex);
        }
        switch (fieldIndex - 1) {
        // Neither of this class's fields is swapped, so both are held in the object and accessed
        // through the change manager.
        case 0: return false;
        case 1: return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object readFieldValue(int index, Transaction tx) {
        // Maps the logical index to the persistent slot by adding one, matching the offset used in
        // the _ln_ accessors.
        return _ln_getChangeManager(tx).getFieldValue(this, index + 1, tx);
    }

    private void writeFieldValue(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index + 1, value, tx);
    }

    private Object readSwappedField(int index, Transaction tx) {
        // Swap data slots start after the superclass field count rather than at the plus-one
        // offset used for regular fields.
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

}
