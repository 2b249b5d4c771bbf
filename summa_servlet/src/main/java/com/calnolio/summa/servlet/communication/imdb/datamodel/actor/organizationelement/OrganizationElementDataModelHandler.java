/*
 * Bridges the database organisation-element hierarchy to the actor side in two ways: it keeps a
 * mirrored tree of NamedRef nodes behind a permission-filtered view, and it turns
 * OrganizationElementRef values into API objects. init and resetOrganizationElementsTree replace
 * the whole mirrored tree, and modelChanged applies insert, remove, edit and sort events to it;
 * tree changes made in this class are handed to actorAccess rather than run on the caller's
 * thread. Callers read the tree only through tree(), which returns the filtered binding value
 * instead of the raw mirror. lookupOrganizationElement first checks permissions and then
 * dispatches on the ref's beam id to a static factory. Most factories load and type-check the
 * element through requireIdentifiable, and each builds its result inside
 * ActorErrorWrapperUtil.wrapObjectCreation with Failure::badRequest.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.binding.TrivialBinding;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.GenericIdentifiableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.common.bindings.TreeBinding;
import com.calnolio.fi_api.common.bindings.TreeFilterModification;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.organizationelement.ConsolidationUnitCancellationReference;
import com.calnolio.fi_api.organizationelement.ConsolidationUnitCancellationReferenceRef;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;
import com.calnolio.fi_api.organizationelement.OrganizationGroup;
import com.calnolio.fi_api.organizationelement.OrganizationGroupRef;
import com.calnolio.fi_api.organizationelement.OrganizationSubTotal;
import com.calnolio.fi_api.organizationelement.OrganizationSubTotalRef;
import com.calnolio.fi_api.organizationelement.ResidualValue;
import com.calnolio.fi_api.organizationelement.ResidualValueRef;
import com.calnolio.fi_api.organizationelement.RestrictedOrganizationGroup;
import com.calnolio.fi_api.organizationelement.RestrictedOrganizationGroupRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.ConsolidationReportingEntityReference;
import com.calnolio.fi_api.organizationelement.accounting_unit.ConsolidationReportingEntityReferenceRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.CostCenterGroupReference;
import com.calnolio.fi_api.organizationelement.accounting_unit.CostCenterGroupReferenceRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.CostCenterReference;
import com.calnolio.fi_api.organizationelement.accounting_unit.CostCenterReferenceRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.ReportingEntityReference;
import com.calnolio.fi_api.organizationelement.accounting_unit.ReportingEntityReferenceRef;
import com.calnolio.fi_api.organizationelement.group.ConsolidationScopeReference;
import com.calnolio.fi_api.organizationelement.group.ConsolidationScopeReferenceRef;
import com.calnolio.fi_api.organizationelement.group.ConsolidationUnitGroupReference;
import com.calnolio.fi_api.organizationelement.group.ConsolidationUnitGroupReferenceRef;
import com.calnolio.fi_api.organizationelement.group.ConsolidationUnitReference;
import com.calnolio.fi_api.organizationelement.group.ConsolidationUnitReferenceRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal.AbstractDataModelHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.consolidationareaelement.ConsolidationAreaElementConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity.ReportingEntityConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.AnonymizingUpdates;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.function.Consumer;
import java.util.function.Function;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * De Organisations Hierachy Actor -> Datenschicht
 */
final class OrganizationElementDataModelHandler extends AbstractDataModelHandler {

    /**
     * Dispatch table used by lookupOrganizationElement, keyed by the beam id of each concrete ref
     * type and holding twelve factories. A ref whose beam id has no entry here is rejected as a
     * bad request, so each new organization element ref type needs its own entry to become
     * resolvable.
     */
    private static final IMap<BeamId, Function<OrganizationElementRef, OrganizationElement>> factoriesByBeamId =
        IMapBuilder.<BeamId, Function<OrganizationElementRef, OrganizationElement>>of()
            .inject(RestrictedOrganizationGroupRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toRestrictedOrganizationGroup)
            .inject(ResidualValueRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toResidualValue)
            .inject(ConsolidationScopeReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toConsolidationScopeReference)
            .inject(CostCenterGroupReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toCostCenterGroupReference)
            .inject(ConsolidationUnitReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toConsolidationUnitReference)
            .inject(OrganizationGroupRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toOrganizationGroup)
            .inject(ConsolidationUnitGroupReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toConsolidationUnitGroupReference)
            .inject(CostCenterReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toCostCenterReference)
            .inject(ConsolidationReportingEntityReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toConsolidationReportingEntityReference)
            .inject(ConsolidationUnitCancellationReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toConsolidationUnitCancellationReference)
            .inject(ReportingEntityReferenceRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toReportingEntityReference)
            .inject(OrganizationSubTotalRef.BEAM_INFO.beamId(), OrganizationElementDataModelHandler::toOrganizationSubTotal)
        .build();

    /**
     * Writable, unfiltered mirror of the hierarchy and the single source for treeBinding. It
     * starts as one placeholder branch, and init or resetOrganizationElementsTree replaces it
     * wholesale. Until then, inserts whose parent is not in this tree are dropped.
     */
    private final WTree<NamedRef> placeholderTree = WTree.of(
        WBranch.of(NamedRef.of(GenericIdentifiableRef.of(-1L), "Placeholder before reset"))
    );

    /**
     * Filtered view derived from placeholderTree. It is the only tree handed out, through tree().
     */
    private final TreeBinding<NamedRef> treeBinding;

    /**
     * Security manager of the owning session. It is shared by the access filter built in the
     * constructor and by the permission checks in lookupOrganizationElement.
     */
    private final com.calnolio.permission.SecurityManager securityManager;

    /**
     * Needs a live session: an unknown sessionId fails with IllegalStateException before any field
     * is set, so no handler exists without a security manager.
     */
    OrganizationElementDataModelHandler(String sessionId, Consumer<Runnable> actorAccess) {
        super(actorAccess);
        final Session session = SessionManager.instance().getSession(sessionId);
        if (session == null) {
            throw new IllegalStateException("No session found for ID " + sessionId + "!");
        }
        securityManager = session.getSecurityManager();

        // Both the TrivialBinding source and the TreeFilterModification are given the same
        // placeholderTree. The modification applies OrganizationElementAccessFilter for this
        // session's security manager and the anonymizing NamedRef node update. Any mutation of
        // placeholderTree is therefore observed through this binding, not by copying.
        treeBinding = TreeBinding.modifyTree(
            TrivialBinding.of(placeholderTree),
            new TreeFilterModification<>(
                placeholderTree,
                new OrganizationElementAccessFilter(securityManager),
                AnonymizingUpdates.NAMED_REF_NODE_UPDATE
            )
        );
        // No-op listener registered on the filtered tree
        treeBinding.value().onTreeChanged(event -> {});
    }

    /**
     * Returns the current value of the filtered binding rather than placeholderTree, so callers
     * see the hierarchy only as the access filter lets it through.
     */
    public RTree<NamedRef> tree() {
        return treeBinding.value();
    }

    /**
     * Access is refused only when both checks fail: the element-specific permission for ref.oid
     * (created with false) and the general SHOW_CONSOLIDATION_HIERARCHY permission. A user holding
     * only the general permission can still look up any oid, and a user holding only the element
     * permission can look up just that oid.
     */
    public OrganizationElement lookupOrganizationElement(OrganizationElementRef ref) {
        if (
            !securityManager.hasPermission(
                SummaPermissions.createOrganizationElementAccessPermission(ref.oid, false)
            ) &&
            !securityManager.hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY)
        ) {
            // The failure carries NO_PERMISSION and a localized display string with the oid
            // substituted for %1, so the caller can tell a denial apart from notFound or
            // badRequest.
            throw new ActorRuntimeException(
                Failure.ofReason(
                    CustomFailureReason.NO_PERMISSION,
                    DisplayDataFormatContextManager.toDisplayString(UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!").param("%1", ref.oid).build())
                )
            );
        }
        // Picks the factory by ref.beamId(). A missing entry produces a bad request naming the
        // ref's runtime class. The factories themselves can also throw notFound or badRequest when
        // the oid does not resolve or resolves to the wrong type.
        return factoriesByBeamId.getAsOptional(ref.beamId())
            .map(factory -> factory.apply(ref))
            .orElseThrow(() -> new ActorRuntimeException(Failure.badRequest("Unknown organization element reference: " + ref.getClass().getName())));
    }

    /**
     * Initialisiert den Baum
     * @param rootNode Root Node der Organisationseinheit
     */
    public void init(WNode<NamedRef> rootNode) {
        // The reset is queued through actorAccess, so it runs in the actor's context rather than
        // the caller's. It replaces the whole content of placeholderTree, placeholder included,
        // and the filtered view follows from the binding.
        actorAccess.accept(() -> placeholderTree.reset(rootNode));
    }

    /**
     * Wird aufgerufen wenn sich die Organisations Hierachy ändert
     * @param modelEvent Ereignis das aufgetreten ist
     */
    public void modelChanged(@NotNull ModelEvent modelEvent) {
        // For inserts, the branch is built from the database model right here, and only the tree
        // mutation is handed to the actor. The database objects are therefore read in the calling
        // context, not later inside the actor.
        if (modelEvent instanceof IdentifiableInsertEvent) {
            IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) modelEvent;
            Identifiable insertedIdentifiable = insertEvent.getInsertedChild();
            // Assumes that every inserted child is an OrganisationElement. Any other Identifiable
            // fails here with a ClassCastException.
            OrganisationElement insertedChild = (OrganisationElement) insertedIdentifiable;
            // Goes through the same converter that produced the tree's refs, so the contains check
            // below can match the parent's existing node.
            NamedRef parentRef = toNamedRef(insertEvent.getParent());
            int position = insertEvent.getInsertedChildIndex();
            // Builds the inserted element together with its whole subtree. hasChildren decides
            // whether a node becomes a branch with children, and getSortableChildren supplies the
            // children in order.
            WBranch<NamedRef> insertedBranch = createBranchWithChildHierarchy(
                insertedChild,
                identifiable -> hasChildren((OrganisationElement) identifiable),
                identifiable -> ((OrganisationElement)identifiable).getChildParentSupport().getSortableChildren()
            );
            // Inside the actor, an insert under a parent the mirror does not contain is silently
            // ignored. This happens, for example, while the tree still holds only the placeholder.
            // Otherwise the branch is injected at the event's child index, so an index of 0 puts
            // it first among the parent's children.
            actorAccess.accept(() -> {
                if (placeholderTree.contains(parentRef)) {
                    placeholderTree.node(parentRef).asBranch().children().injectAt(position, insertedBranch);
                }
            });
        } else if (modelEvent instanceof IdentifiableRemoveEvent) {
            // Remove, edit and sort are delegated to inherited helpers working on placeholderTree.
            // Event types not matched by any branch here are ignored.
            applyRemoveEvent((IdentifiableRemoveEvent) modelEvent, placeholderTree);
        } else if (modelEvent instanceof IdentifiableEditEvent) {
            applyEditEvent((IdentifiableEditEvent) modelEvent, placeholderTree);
        } else if (modelEvent instanceof SortChildrenEvent) {
            applySortEvent((SortChildrenEvent) modelEvent, placeholderTree);
        }
    }

    /**
     * Nothing is rebuilt on the spot. The rebuild is scheduled as a post-database-access runner,
     * so it happens after the current database access, and the actor tree is swapped only at its
     * end.
     */
    public void resetOrganizationElementsTree() {
        DatabaseAccess.current().addScheduledPostDatabaseAccessRunner(
            "Reset organization elements tree",
            new ScheduledSingleMAPostDatabaseAccessRunner("actor/fi/organizationElementApi/resetOrganizationElementsTree", true) {
                @Override
                public void run() {
                    // Rebuilds the hierarchy as a tree of OrganisationElementTreeDataNode views,
                    // starting from the facade's root.
                    final OrganisationElementFacade organisationElementFacade = SummaRoot.current().getOrganisationElementFacade();
                    final OrganisationElementTreeDataNode rootNode = (OrganisationElementTreeDataNode) organisationElementFacade
                        .getRoot()
                        .createIdentifiableView();

                    // Only the root view is given the folder-root symbol and row format. Child
                    // views keep whatever createIdentifiableView produced for them.
                    rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
                    rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
                    // The root's sortable children, and through toTreeDataNode their descendants,
                    // are attached in getSortableChildren order. That is the order the converted
                    // tree takes.
                    for (OrganisationElement childTreeElement : organisationElementFacade.getRoot().getChildParentSupport().getSortableChildren()) {
                        rootNode.addChild(toTreeDataNode(childTreeElement));
                    }

                    // Turns the data-node tree into a WNode of NamedRef, with each node converted
                    // by OrganizationElementConverter.convertNode. The result is built completely
                    // before anything touches placeholderTree.
                    final WNode<NamedRef> convertedRootNode = SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(
                        rootNode,
                        treeDataNode -> OrganizationElementConverter.convertNode((OrganisationElementTreeDataNode) treeDataNode)
                    );
                    // The swap is handed to actorAccess, like init, so the mirror changes in one
                    // reset rather than node by node.
                    actorAccess.accept(() -> placeholderTree.reset(convertedRootNode));
                }
            }
        );
    }

    /**
     * Conversion hook for the base class. It casts to OrganisationElement, so any other
     * Identifiable throws ClassCastException.
     */
    @Override
    protected NamedRef convertIdentifiable(Identifiable identifiable) {
        return OrganizationElementConverter.convertNode((OrganisationElement) identifiable);
    }

    /**
     * Conversion hook for data-node input. It requires an OrganisationElementTreeDataNode and
     * fails with a ClassCastException on other TreeDataNode types.
     */
    @Override
    protected NamedRef convertTreeDataNode(TreeDataNode treeDataNode) {
        return OrganizationElementConverter.convertNode((OrganisationElementTreeDataNode) treeDataNode);
    }

    /**
     * Produces refs through the same converter as the tree nodes, so a parent ref from an insert
     * event can equal the ref already stored in placeholderTree.
     */
    @NotNull
    private NamedRef toNamedRef(@NotNull Identifiable element) {
        return OrganizationElementConverter.convertNode((OrganisationElement) element);
    }

    /**
     * Tests for a first child through the iterator instead of building the sortable child list, so
     * leaf checks stay cheap while a subtree is built.
     */
    private boolean hasChildren(@NotNull OrganisationElement node) {
        return node.getChildParentSupport().getChildIterator().hasNext();
    }

    /**
     * Depth-first copy into view nodes, in getSortableChildren order. The recursion is as deep as
     * the hierarchy, and a leaf returns its view with no children added.
     */
    private static OrganisationElementTreeDataNode toTreeDataNode(OrganisationElement organisationElement) {
        final OrganisationElementTreeDataNode treeDataNode =
                (OrganisationElementTreeDataNode) organisationElement.createIdentifiableView();
        for (OrganisationElement childTreeElement : organisationElement.getChildParentSupport().getSortableChildren()) {
            treeDataNode.addChild(toTreeDataNode(childTreeElement));
        }
        return treeDataNode;
    }

    //
    // OrganizationElement lookups
    //

    private static ResidualValue toResidualValue(OrganizationElementRef ref) {
        // Does the same load-and-type-check as requireIdentifiable, written out inline against
        // PersistentResidualValue. An unknown oid gives notFound and a wrong type gives
        // badRequest, with messages naming a residual value.
        final Identifiable identifiable;
        try {
            identifiable = IdentifiableManager.current().getIdentifiable(ref.oid);
        } catch (IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.notFound("No residual value found for oid: " + ref.oid));
        }
        if (!(identifiable instanceof PersistentResidualValue)) {
            throw new ActorRuntimeException(Failure.badRequest("Oid " + ref.oid + " does not reference a residual value."));
        }
        // A residual value carries only its ref and name: no quota, partners or children.
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ResidualValue.Builder.of()
                .ref(ref)
                .name(identifiable.getName().stringValue())
                .build(),
            Failure::badRequest
        );
    }

    /**
     * Requires a BusinessUnitGroupReference. Its target is cast to AccountingAreaElement before
     * ReportingEntityConverter builds the source ref, so a target of another type fails while the
     * builder lambda runs inside wrapObjectCreation.
     */
    private static CostCenterGroupReference toCostCenterGroupReference(OrganizationElementRef ref) {
        final BusinessUnitGroupReference businessUnitGroupReference = requireIdentifiable(
            BusinessUnitGroupReference.class,
            "cost center group reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> CostCenterGroupReference.Builder.of()
                .ref(ref)
                .name(businessUnitGroupReference.getName().stringValue())
                .partnerRefs(partnerRefsOf(businessUnitGroupReference))
                .sourceRef(ReportingEntityConverter.convertToRef((AccountingAreaElement) businessUnitGroupReference.getTarget()))
                .quota(businessUnitGroupReference.getQuoteSupport().getQuote())
                .directChildren(childRefsOf(businessUnitGroupReference))
                .build(),
            Failure::badRequest
        );

    }

    /**
     * Like the cost center group, but built from a BusinessUnitReference and without
     * directChildren.
     */
    private static CostCenterReference toCostCenterReference(OrganizationElementRef ref) {
        final BusinessUnitReference businessUnitReference = requireIdentifiable(
            BusinessUnitReference.class,
            "cost center reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> CostCenterReference.Builder.of()
                .ref(ref)
                .name(businessUnitReference.getName().stringValue())
                .sourceRef(ReportingEntityConverter.convertToRef((AccountingAreaElement) businessUnitReference.getTarget()))
                .quota(businessUnitReference.getQuoteSupport().getQuote())
                .partnerRefs(partnerRefsOf(businessUnitReference))
                .build(),
            Failure::badRequest
        );
    }

    /**
     * Unlike its siblings, it passes getTarget() to ReportingEntityConverter without a cast. The
     * result includes quota, partners and direct children.
     */
    private static ConsolidationReportingEntityReference toConsolidationReportingEntityReference(OrganizationElementRef ref) {
        final ConsolidationAccountingAreaReference consolidationAccountingAreaReference = requireIdentifiable(
            ConsolidationAccountingAreaReference.class,
            "consolidation reporting entity reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ConsolidationReportingEntityReference.Builder.of()
                .ref(ref)
                .name(consolidationAccountingAreaReference.getName().stringValue())
                .sourceRef(ReportingEntityConverter.convertToRef(consolidationAccountingAreaReference.getTarget()))
                .quota(consolidationAccountingAreaReference.getQuoteSupport().getQuote())
                .partnerRefs(partnerRefsOf(consolidationAccountingAreaReference))
                .directChildren(childRefsOf(consolidationAccountingAreaReference))
                .build(),
            Failure::badRequest
        );
    }

    /**
     * Requires an AccountingAreaReference. Its target is cast to AccountingAreaElement for the
     * source ref, and quota, partners and direct children are added.
     */
    private static ReportingEntityReference toReportingEntityReference(OrganizationElementRef ref) {
        final AccountingAreaReference accountingAreaReference = requireIdentifiable(
            AccountingAreaReference.class,
            "reporting entity reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ReportingEntityReference.Builder.of()
                .ref(ref)
                .name(accountingAreaReference.getName().stringValue())
                .sourceRef(ReportingEntityConverter.convertToRef((AccountingAreaElement) accountingAreaReference.getTarget()))
                .quota(accountingAreaReference.getQuoteSupport().getQuote())
                .partnerRefs(partnerRefsOf(accountingAreaReference))
                .directChildren(childRefsOf(accountingAreaReference))
                .build(),
            Failure::badRequest
        );
    }

    /**
     * The only factory that sets a default reporting currency. It has no quota and no source ref.
     */
    private static OrganizationGroup toOrganizationGroup(OrganizationElementRef ref) {
        final PersistentOrganisationGroup persistentOrganisationGroup = requireIdentifiable(
            PersistentOrganisationGroup.class,
            "persistent organisation group",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> OrganizationGroup.Builder.of()
                .ref(ref)
                .name(persistentOrganisationGroup.getName().stringValue())
                .defaultReportingCurrencyRef(defaultReportingCurrencyRefOf(persistentOrganisationGroup))
                .partnerRefs(partnerRefsOf(persistentOrganisationGroup))
                .directChildren(childRefsOf(persistentOrganisationGroup))
                .build(),
            Failure::badRequest
        );
    }

    /**
     * Loads the oid as any OrganisationElement and then accepts only three persistent classes.
     * Anything else that exists, including other group kinds, is rejected below as a bad request,
     * not as notFound.
     */
    private static OrganizationElement toRestrictedOrganizationGroup(OrganizationElementRef ref) {
        final OrganisationElement organisationElement = requireIdentifiable(
            OrganisationElement.class,
            "organization group",
            ref
        );
        if (
            // @formatter:off
            !(
                organisationElement instanceof PersistentConsolidationUnitGroupIndividual ||
                organisationElement instanceof PersistentBusinessUnitGroupIndividual ||
                organisationElement instanceof PersistentConsolidationUnitGroupAuto
            )
            // @formatter:on
        ) {
            // Reached when the oid exists but its class is none of the three accepted group types.
            throw new ActorRuntimeException(Failure.badRequest("Oid " + ref.oid + " does not reference a restricted organization group."));
        }
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> RestrictedOrganizationGroup.Builder.of()
                .ref(ref)
                .name(organisationElement.getName().stringValue())
                .directChildren(childRefsOf(organisationElement))
                .build(),
            Failure::badRequest
        );
    }

    /**
     * Keeps the calcToPrevSubtotal flag along with the ref and name, and adds no children.
     */
    private static OrganizationElement toOrganizationSubTotal(OrganizationElementRef ref) {
        final PersistentOrganisationSubTotal organisationSubTotal = requireIdentifiable(
            PersistentOrganisationSubTotal.class,
            "organization sub total",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> OrganizationSubTotal.Builder.of()
                .ref(ref)
                .name(organisationSubTotal.getName().stringValue())
                .calcToPrevSubtotal(organisationSubTotal.isCalcToPrevSubtotal())
                .build(),
            Failure::badRequest
        );
    }

    /**
     * A cancellation reference is built from a PersistentConsolidationUnitStornoReference and
     * carries only its ref and name.
     */
    private static OrganizationElement toConsolidationUnitCancellationReference(OrganizationElementRef ref) {
        final PersistentConsolidationUnitStornoReference consolidationUnitStornoReference = requireIdentifiable(
            PersistentConsolidationUnitStornoReference.class,
            "consolidation unit cancellation reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ConsolidationUnitCancellationReference.Builder.of()
                .ref(ref)
                .name(consolidationUnitStornoReference.getName().stringValue())
                .build(),
            Failure::badRequest
        );
    }

    /**
     * The only factory that hands the unfinished builder to ConsolidationUnitReference.of instead
     * of calling build(). It sets ref, name, the source ref from ConsolidationAreaElementConverter
     * and quota, with no partners or children.
     */
    private static OrganizationElement toConsolidationUnitReference(OrganizationElementRef ref) {
        final PersistentConsolidationUnitReference consolidationUnitReference = requireIdentifiable(
            PersistentConsolidationUnitReference.class,
            "consolidation unit reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ConsolidationUnitReference.of(
                ConsolidationUnitReference.Builder.of()
                    .ref(ref)
                    .name(consolidationUnitReference.getName().stringValue())
                    .sourceRef(ConsolidationAreaElementConverter.convertToRef(consolidationUnitReference.getTarget()))
                    .quota(consolidationUnitReference.getQuoteSupport().getQuote())
            ),
            Failure::badRequest
        );
    }

    /**
     * Requires a PersistentConsolidationAreaReference. The source ref comes from
     * ConsolidationAreaElementConverter, and quota and direct children are added.
     */
    private static OrganizationElement toConsolidationScopeReference(OrganizationElementRef ref) {
        final PersistentConsolidationAreaReference consolidationAreaReference = requireIdentifiable(
            PersistentConsolidationAreaReference.class,
            "consolidation area reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ConsolidationScopeReference.Builder.of()
                .ref(ref)
                .name(consolidationAreaReference.getName().stringValue())
                .sourceRef(ConsolidationAreaElementConverter.convertToRef(consolidationAreaReference.getTarget()))
                .quota(consolidationAreaReference.getQuoteSupport().getQuote())
                .directChildren(childRefsOf(consolidationAreaReference))
                .build(),
            Failure::badRequest
        );
    }

    /**
     * Same shape as the scope reference, but for PersistentConsolidationUnitGroupReference. It
     * also sets a source ref, direct children and quota.
     */
    private static ConsolidationUnitGroupReference toConsolidationUnitGroupReference(OrganizationElementRef ref) {
        final PersistentConsolidationUnitGroupReference consolidationUnitGroupReference = requireIdentifiable(
            PersistentConsolidationUnitGroupReference.class,
            "consolidation unit group reference",
            ref
        );
        return ActorErrorWrapperUtil.wrapObjectCreation(
            () -> ConsolidationUnitGroupReference.Builder.of()
                .ref(ref)
                .name(consolidationUnitGroupReference.getName().stringValue())
                .sourceRef(ConsolidationAreaElementConverter.convertToRef(consolidationUnitGroupReference.getTarget()))
                .directChildren(childRefsOf(consolidationUnitGroupReference))
                .quota(consolidationUnitGroupReference.getQuoteSupport().getQuote())
                .build(),
            Failure::badRequest
        );
    }

    //
    // utility functions
    //

    private static IListSet<PartnerRef> partnerRefsOf(FinancialConsolidatable financialConsolidatable) {
        // Maps each legal-entity partner item to a PartnerItemRef of its ID and collects the
        // results into an IListSet. An element with no partner items yields an empty set.
        return financialConsolidatable.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet()
            .stream()
            .map(Identifiable::getID)
            .map(PartnerItemRef::of)
            .collect(IListSet.collector());
    }

    /**
     * Follows the group's default transaction currency to its display currency and wraps that
     * currency's object ID as a ReportingCurrencyRef.
     */
    private static ReportingCurrencyRef defaultReportingCurrencyRefOf(PersistentOrganisationGroup persistentOrganisationGroup) {
        return ReportingCurrencyRef.of(
            persistentOrganisationGroup.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency().getObjectID()
        );
    }

    /**
     * Tree children that are not OrganisationElement instances are dropped, and the rest become
     * refs in their tree order. A leaf yields an empty list.
     */
    private static IList<Ref> childRefsOf(OrganisationElement organisationElement) {
        return organisationElement.getTreeChildren().stream()
            .filter(OrganisationElement.class::isInstance)
            .map(OrganisationElement.class::cast)
            .map(OrganizationElementConverter::createOrganizationElementRef)
            .collect(IList.collector());
    }

    /**
     * Shared loader for the factories. It returns the object already cast to clazz, and
     * description feeds both messages. For example, with "reporting entity reference" and oid 42
     * missing, the failure reads "No reporting entity reference found for oid: 42".
     */
    private static <T extends OrganisationElement> T requireIdentifiable(
        Class<T> clazz,
        String description,
        OrganizationElementRef ref
    ) {
        final Identifiable identifiable;
        try {
            // Lookup failures become an actor notFound failure, so an
            // IdentifiableNotFoundException never escapes a factory.
            identifiable = IdentifiableManager.current().getIdentifiable(ref.oid);
        } catch (IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.notFound("No " + description + " found for oid: " + ref.oid));
        }
        // An oid that exists but is of another type becomes a bad request, which keeps it distinct
        // from the notFound case above.
        if (!clazz.isInstance(identifiable)) {
            throw new ActorRuntimeException(Failure.badRequest("Oid " + ref.oid + " does not reference a " + description + "."));
        }
        return clazz.cast(identifiable);
    }
}
