/*
 * Rebuilds the child structure of an organisation element reference when its child support is
 * replaced. The old support breaks its subtree apart into a ReorganisationArk and kills whatever
 * the ark does not keep. The new support then builds the structure from a target root through the
 * subclass's recreateTargetStructure, and reattaches residual values and financial area
 * references. The owner's residual monoliths are turned off around this rebuild and completed
 * again afterwards, and the client is notified through a scheduler. Lookup helpers find the
 * elements in the owner's scope that refer to a given consolidatable element, either by a filtered
 * tree walk or by a map cached in the transaction context; the remaining members expose the single
 * persisted field, owner, to the persistence layer by index.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.clientnotification.OrganisationElementStructureNotifyClientScheduler;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the child supports of {@link OrganisationElementReference} owners, including
 * {@link FinancialAreaReference} owners.
 */
public abstract class AbstractReferenceChildSupport<T extends ConsolidatableElement<T>> extends DefaultPersistentObject implements ReferenceChildSupport<T>, DefaultObjectGraphMember {

    /**
     * Element whose children this support manages. It is field index 0 in the persistence
     * accessors below and is written to XML only as its object ID.
     */
    private OrganisationElementReference owner;

    private static int UNSET_INDEX = 0;

    private static int FIRST_INDEX = 1;

    public AbstractReferenceChildSupport(@NotNull OrganisationElementReference owner) {
        super();
        this.owner = owner;
    }

    /**
     * Resolves the "owner" attribute written by getLNElement back to the element through the
     * restore context.
     */
    public AbstractReferenceChildSupport(@NotNull LNElement ln) {
        super();
        owner = (OrganisationElementReference) XMLRestoreContext.getIdentifiableThrowRuntimeException(ln, "owner");
    }

    @NotNull
    public OrganisationElementReference getOwner() {
        return owner;
    }

    /**
     * Collects all children of the owner element and decomposes the whole substructure: each child is made
     * parentless and offered to the ark. Elements the ark does not keep are killed after the traversal, and their
     * children are processed in turn.
     *
     * @return the decomposed ark.
     */
    @Override
    @NotNull
    public final ReorganisationArk generateReorganisationArkAndKillOtherElements() {
        ReorganisationArk ark = new ReorganisationArk();
        Set<OrganisationElement> toKill = new HashSet<>();
        // The same hint set, do-not-fire flags plus DO_NOT_UPDATE_PARENT_VALUES, is used both for
        // unlinking each child and for the later kills.
        Set<OptionalStructureChangeHint> unlinkFires = StructureUtil.createDoNotFireFlags();
        unlinkFires.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);

        // Works as a depth-first stack seeded with the owner's direct children in their sortable
        // order. ArrayDeque copies the list, so unlinking children does not disturb the seed.
        Deque<OrganisationElement> firstChildren = new ArrayDeque(owner.getChildParentSupport().getSortableChildren());
        while (!firstChildren.isEmpty()) {
            // destroy the structure.
            OrganisationElement firstChild = firstChildren.removeFirst();
            ChildParentSupport firstChildChildParentSupport = firstChild.getChildParentSupport();
            // The parent is read before unlinking so the ark can be told where the element came
            // from.
            OrganisationElement originalParent = (OrganisationElement)firstChildChildParentSupport.getParent();
            firstChildChildParentSupport.setParent(null, unlinkFires);
            // An element the ark rejects still has children that must each be saved or killed on
            // their own, so they are pushed for processing.
            if (!ark.save(firstChild, originalParent)) {
                // Not kept by the ark: killed after the traversal.
                toKill.add(firstChild);
                List<OrganisationElement> newChildren = firstChildChildParentSupport.getSortableChildren();
                // statement preserves original order of the children:
                for (int z = newChildren.size() - 1; z >= 0; z--) {
                    firstChildren.addFirst(newChildren.get(z));
                }
            }
        }

        // Kills run only after the traversal. By then every child of a rejected element has been
        // taken from the stack and unlinked, so a killed element no longer holds any of its former
        // children.
        for (OrganisationElement eOrganizationElement : toKill) {
            eOrganizationElement.kill(unlinkFires);
        }

        return ark;
    }

    /**
     * Copies the content of the source (parameter) into this {@link ReferenceChildSupport}.<p/>
     * Steps:
     *  <ul>
     *      <li>Turn off the residual monoliths of the owner.</li>
     *      <li>call {@link ReferenceChildSupport#generateReorganisationArkAndKillOtherElements()} from source
     *      {@link ReferenceChildSupport}, or use an empty ark if there is no source.</li>
     *      <li>call {@link AbstractReferenceChildSupport#recreateTargetStructure} with the ark.</li>
     *      <li>attach residual values, using
     *          {@link #createAppendedResidualValuesOptionalStructureChangeHints} for the notification hints.</li>
     *      <li>attach the area references of the ark to the owner, using
     *          {@link #createAppendedAreaReferenceOptionalStructureChangeHints} for the notification hints.</li>
     *      <li>turn on the residual monoliths, revalidate the residual structure and notify the client.</li>
     *  </ul>
     *
     * @param source the input/source {@link ReferenceChildSupport}.
     * @return ark the ark which has been used by {@link AbstractReferenceChildSupport#recreateTargetStructure}.
     */
    @Override
    @NotNull
    public final ReorganisationArk fillFromPreviousReferenceChildSupport(@Nullable ReferenceChildSupport<T> source) {
        ReorganisationArk ark;
        String changeStructureChildSupport = "Change StructureChildSupport";
        // Monoliths stay off while the source kills elements and the structure is rebuilt. They
        // are turned on again, under the same transaction name, only after residual values and
        // area references are attached.
        ResidualMonolithHelper.turnOff(getOwner(), changeStructureChildSupport);
        if (source != null) {
            // Elements of the source that the ark does not keep are killed inside this call. A
            // null source yields an empty ark, so only the target structure is built.
            ark = source.generateReorganisationArkAndKillOtherElements();
        } else {
            ark = new ReorganisationArk();
        }

        // The subclass rebuilds under its target root, drawing on the ark; residual values still
        // in the ark afterwards are placed by attachResidualValues.
        recreateTargetStructure(getTargetRootElement(), ark);
        // Residual values move to the parent for their booking valuation level:
        attachResidualValues(ark.residualValues());
        // Every area reference drained from the ark is reparented to the owner; none are filtered.
        Iterator<FinancialAreaReference> areaRefIterator = ark.drainAreaReferences();
        attachAreaReferences(areaRefIterator);
        ResidualMonolithHelper.turnOn(getOwner(), changeStructureChildSupport);
        // Revalidation follows turnOn, so monoliths are completed against the finished structure.
        revalidateResidualStructure(changeStructureChildSupport);
        notifyClient();
        return ark;
    }

    @Override
    public void kill(@NotNull Set<OptionalStructureChangeHint> optionalStructureChangeHintSet) {
        // Hints are copied with do-not-fire flags appended. The child list is copied because
        // setParent(null) changes it during the loop, and each child is unlinked before it is
        // killed.
        Set<OptionalStructureChangeHint> copy = StructureUtil.copyAndAppendDoNotFireFlags(optionalStructureChangeHintSet);
        for (OrganisationElement organizationElement : new ArrayList<OrganisationElement>(owner.getChildParentSupport().getSortableChildren())) {
            organizationElement.getChildParentSupport().setParent(null, copy);
            organizationElement.kill(copy);
        }
        notifyClient();
    }

    @Override
    @NotNull
    public LNElement getLNElement(@NotNull String nodeName) {
        LNElement ln = new LNElement(nodeName);
        // Only the owner ID is written, matching what the XML constructor reads back.
        ln.setAttribute("owner", XMLUtil.toString(owner.getObjectID()));
        return ln;
    }

    /**
     * Completes the residual monoliths if the owner is a {@link FinancialAreaReference} that is not being killed.
     */
    @Override
    public void revalidateResidualStructure(String transactionName ) {
        // Skipped while the owner is being killed.
        if (getOwner() instanceof FinancialAreaReference && !getOwner().isKillingInProgress()) {
            ResidualMonolithHelper.completeResidualMonoliths((FinancialAreaReference)getOwner(), transactionName);
        }
    }

    @Nullable
    protected OrganisationElement getFirstCorrespondingReference(@Nullable ConsolidatableElement target) {
        if (target == null) {
            return null;
        }
        Iterator<OrganisationElement> iterator = getCorrospondingReferenceIterator(target, false);
        return iterator.hasNext() ? iterator.next() : null;
    }

    @NotNull
    protected Iterator<OrganisationElement> getCorrospondingReferenceIterator(@NotNull ConsolidatableElement target) {
        return getCorrospondingReferenceIterator(target, false);
    }

    /**
     * With readOnly, the per-transaction map is tried first and an unmodifiable iterator is
     * returned. If the map has no entry for the target's ID, or readOnly is false, the scope is
     * walked instead.
     */
    @NotNull
    protected Iterator<OrganisationElement> getCorrospondingReferenceIterator(@NotNull final ConsolidatableElement target, boolean readOnly) {
        if (readOnly) {
            List<OrganisationElement> result = getCorrespondingReferenceMap().get(target.getObjectID());
            if (result != null) {
                return IteratorUtil.getUnmodifiableIterator(result.iterator());
            }
        }

        // The search starts at the owner when it is a financial area reference or a direct
        // element. Otherwise a retrograde owner searches from the area reference in its scope, and
        // any other owner searches from its direct element.
        OrganisationElement searchRoot = getOwner();
        if (!(searchRoot instanceof FinancialAreaReference) && !RetrogradeServerUtil.isDirectElement(searchRoot)) {
            if (RetrogradeServerUtil.isRetrogradeElement(searchRoot)) {
                searchRoot = RetrogradeServerUtil.findFinancialAreaReferenceInScope(searchRoot);
            } else {
                searchRoot = RetrogradeServerUtil.findDirectElement(searchRoot);
            }
        }
        // iterate the scope without descending into financial area references:
        Iterator<OrganisationElement> iterator = createNonRetrogradeTreeIterator(searchRoot);

        // Filters lazily. It accepts references whose target equals the given target, and sub
        // totals whose target matches through the null-tolerant Util.equals.
        return new IteratorUtil.FilterIterator<OrganisationElement>(iterator) {

            @Override
            public boolean accept(OrganisationElement each) {
                if (each instanceof OrganisationElementReference) {
                    if (((Object) ((OrganisationElementReference) each).getTarget()).equals(target)) {
                        return true;
                    }
                }
                if (each instanceof OrganisationSubTotal) {
                    if (Util.equals(((OrganisationSubTotal) each).getTarget(), target)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Maps target object IDs to the elements that refer to them. The map is built once and stored
     * in the transaction context under this support and "CorrespondingReferences", so later calls
     * that find it there reuse it without walking the tree. Unlike the tree walk above, this walk
     * always starts at the owner itself.
     */
    private Map<Long, List<OrganisationElement>> getCorrespondingReferenceMap() {

        Map<Long, List<OrganisationElement>> correspondingReferenceMap
            = (Map<Long, List<OrganisationElement>>) Transaction.current().getContext(this, "CorrespondingReferences", null);
        if (correspondingReferenceMap == null) {
            correspondingReferenceMap = new HashMap<>();

            Iterator<OrganisationElement> iterator = createNonRetrogradeTreeIterator(getOwner());
            while (iterator.hasNext()) {
                OrganisationElement each = iterator.next();
                if (each instanceof OrganisationElementReference) {
                    correspondingReferenceMap
                        .computeIfAbsent(((OrganisationElementReference)each).getTarget().getObjectID(), (id) -> new ArrayList<>())
                        .add(each);
                } else if (each instanceof OrganisationSubTotal) {
                    OrganisationSubTotal subTotal = (OrganisationSubTotal)each;
                    // Only sub totals in REFERENCE state are indexed, and one in that state
                    // without a target throws.
                    if (subTotal.getState() == OrganisationSubTotalState.REFERENCE) {
                        FinancialUnitSubTotal target = subTotal.getTarget();
                        if (target == null) {
                            throw new IllegalStateException("snh: sub total type is reference, but no reference found.");
                        }
                        correspondingReferenceMap.computeIfAbsent(target.getObjectID(), (id) -> new ArrayList<>()).add(each);
                    }
                }
            }
            Transaction.current().setContext(this, "CorrespondingReferences", correspondingReferenceMap);
        }
        return correspondingReferenceMap;
    }

    protected final void notifyClient() {
        // The event is scheduled through the scheduler rather than fired here.
        OrganisationElementStructureNotifyClientScheduler.getInstance().scheduleFireEvent(getOwner());
    }

    /**
     * Builds the new child structure under root from the ark's contents. It runs before residual
     * values and area references are attached.
     */
    protected abstract void recreateTargetStructure(T root, ReorganisationArk ark);

    /**
     * Root that fillFromPreviousReferenceChildSupport passes to recreateTargetStructure.
     */
    protected abstract T getTargetRootElement();

    /**
     * @return the workspace reference logic of the owner's target.
     */
    protected final WorkspaceReferenceLogic getWorkspaceReferenceLogic() {
        // Reads through the owner's target, so the owner must have one.
        return owner.getTarget().getWorkspaceReferenceLogic();
    }

    protected final Iterator<OrganisationElement> createNonRetrogradeTreeIterator(final OrganisationElement root) {
        // Children that are financial area references are skipped together with their subtrees.
        // The root itself is always visited, even when it is one.
        return IteratorUtil.getTreeIterator(new Tree<OrganisationElement>() {
            @Override
            public OrganisationElement getRoot() {
                return root;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Iterator<? extends OrganisationElement> getChildren(OrganisationElement node) {
                return new IteratorUtil.FilterIterator<OrganisationElement>(node.getChildParentSupport().getChildIterator()) {
                    @Override
                    public boolean accept(OrganisationElement each) {
                        return !(each instanceof FinancialAreaReference);
                    }
                };
            }
        });
    }

    protected final Iterator createOriginalTreeIterator(final ConsolidatableElement root) {
        // Unfiltered walk: unlike createNonRetrogradeTreeIterator, it descends into financial area
        // references too.
        return IteratorUtil.getTreeIterator(new Tree<ConsolidatableElement>() {
            @Override
            public ConsolidatableElement getRoot() {
                return root;
            }

            @Override
            public Iterator getChildren(ConsolidatableElement node) {
                return node.getChildParentSupport().getChildIterator();
            }
        });
    }

    /**
     * By default every residual value that moves goes under the owner, whatever its level;
     * subclasses can choose a different parent per level.
     */
    protected OrganisationElement getBookingValuationLevelScopeParent(BookingValuationLevelType bookingValuationLevelType) {
        return getOwner();
    }

    /**
     * Default hints only suppress firing; subclasses can add hints per parent.
     */
    protected Set<OptionalStructureChangeHint> createAppendedResidualValuesOptionalStructureChangeHints(OrganisationElement appendParent) {
        return StructureUtil.createDoNotFireFlags();
    }

    /**
     * Default hints only suppress firing for area references attached to the owner.
     */
    protected Set<OptionalStructureChangeHint> createAppendedAreaReferenceOptionalStructureChangeHints(OrganisationElementReference owner) {
        return StructureUtil.createDoNotFireFlags();
    }

    private void attachResidualValues(Iterator<FinancialUnitResidualValue> residualValueIterator) {
        PresentationType presentationType = getOwner().getPresentationType();
        while (residualValueIterator.hasNext()) {
            FinancialUnitResidualValue residualValue = residualValueIterator.next();
            BookingValuationLevelType bookingValuationLevelType = residualValue.getBookingValuationLevelType();
            // Separated presentation moves CONSOLIDATION_BOOKING and
            // INDIVIDUAL_FINANCIAL_STATEMENT values, while combined presentation moves only the
            // combined level. For example, under combined presentation a CONSOLIDATION_BOOKING
            // value stays put unless the presentation also reports being separated.
            boolean canChange = presentationType.isSeperated()
                && (bookingValuationLevelType == BookingValuationLevelType.CONSOLIDATION_BOOKING
                || bookingValuationLevelType == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT);
            boolean canChangeToInitialMoment = presentationType.isCombined()
                && bookingValuationLevelType == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
            if (canChange || canChangeToInitialMoment) {
                OrganisationElement targetParent =
                    getBookingValuationLevelScopeParent(bookingValuationLevelType);

                ((ChildParentSupportHolder) residualValue).getChildParentSupport().setParent(targetParent, createAppendedResidualValuesOptionalStructureChangeHints(targetParent));
                // Each moved value is removed through the iterator, so the values left behind are
                // those no level rule matched.
                residualValueIterator.remove();
            }
        }
    }

    private void attachAreaReferences(Iterator<FinancialAreaReference> areaReferenceIterator) {
        while (areaReferenceIterator.hasNext()) {
            FinancialAreaReference financialAreaReference = areaReferenceIterator.next();
            OrganisationElementReference owner = getOwner();
            ((ChildParentSupportHolder)financialAreaReference).getChildParentSupport().setParent(owner, createAppendedAreaReferenceOptionalStructureChangeHints(owner));
        }
    }

    /**
     * Persistence accessor by field index. Index 0 is owner, the only field, as _ln_getFieldCount
     * reports; any other index throws.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.owner;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Sets owner by index for the persistence layer; any index other than 0 throws.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                this.owner = (OrganisationElementReference) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    /**
     * Name "owner" matches the XML attribute used by getLNElement and the XML constructor.
     */
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "owner";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Owner is not a swapped field, so it is not stored as swap data.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Managed reads and writes go through the transaction's change manager, with the field index
     * passed as given.
     */
    private Object readManagedFieldValue(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeManagedFieldValue(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    /**
     * Swap slots are offset by the superclass field count: if the superclass reports 3 fields,
     * index 0 maps to slot 3.
     */
    private Object readSwappedFieldValue(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
        // The value is cast to Data, so only Data instances can be written as swap data.
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Restore constructors for the persistence layer; owner is not assigned here.
     */
    public AbstractReferenceChildSupport(LogConstructorElement element) {
        super(element);
    }

    public AbstractReferenceChildSupport(InstanceConstructorElement element) {
        super(element);
    }

}
