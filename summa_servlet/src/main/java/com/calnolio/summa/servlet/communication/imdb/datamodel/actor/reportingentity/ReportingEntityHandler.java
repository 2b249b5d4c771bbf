/*
 * Keeps a writable tree of NamedRef nodes for reporting entities and exposes it through a binding
 * that filters nodes by permission. The constructor gets the security manager from the session and
 * wires up the filter. init then replaces the placeholder root with a tree converted from a
 * TreeDataNode. Model events reach modelChanged, which dispatches to the insert, remove or edit
 * handler. Each handler converts data on the calling thread and passes only the tree mutation to
 * the runner. The lookup methods check permission first and then convert the model object by oid.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.binding.TrivialBinding;
import com.calnolio.base.collection.tree.BeamableNodeUpdate;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntity;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntityRef;
import com.calnolio.fi_api.accounting_unit.CostCenter;
import com.calnolio.fi_api.accounting_unit.CostCenterGroup;
import com.calnolio.fi_api.accounting_unit.CostCenterGroupRef;
import com.calnolio.fi_api.accounting_unit.CostCenterRef;
import com.calnolio.fi_api.accounting_unit.ReportingEntity;
import com.calnolio.fi_api.accounting_unit.ReportingEntityRef;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.GenericIdentifiableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefUpdate;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.common.bindings.TreeBinding;
import com.calnolio.fi_api.common.bindings.TreeFilterModification;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.AnonymizingUpdates;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Here lives the logic of the reporting entity tree actor.
 */
public final class ReportingEntityHandler {
    /**
     * Unfiltered source tree that every mutation targets; the filtered view held by treeBinding is
     * derived from it.
     */
    private final WTree<NamedRef> nodeTree;
    private final TreeBinding<NamedRef> treeBinding; //outside visible interface for the tree
    /**
     * Supplied by the caller; tree mutations triggered by model events always go through it rather
     * than running directly.
     */
    private final Consumer<Runnable> runner;
    /**
     * Taken from the session in the constructor and shared by the tree filter predicate and
     * checkPermission.
     */
    public final com.calnolio.permission.SecurityManager securityManager;

    public ReportingEntityHandler(String sessionId, Consumer<Runnable> consumer) {
        // Starts with a single placeholder branch with oid -1, so the tree has a root before init
        // resets it.
        nodeTree = WTree.of(WBranch.of(NamedRef.of(GenericIdentifiableRef.of(-1L), "Placeholder before reset")));
        //security manager
        var session = SessionManager.instance().getSession(sessionId);
        // A missing session is fatal, because without it there is no security manager to filter
        // the tree or to check lookups.
        if (session == null) {
            throw new IllegalStateException("No session found for ID " + sessionId + "!");
        }
        // Must be assigned before the binding below is built, because PermissionPredicate captures
        // it.
        securityManager = session.getSecurityManager();
        //tree binding
        treeBinding = TreeBinding.modifyTree(
                TrivialBinding.of(nodeTree),
                new TreeFilterModification<>(
                        nodeTree,
                        new PermissionPredicate(securityManager),
                        AnonymizingUpdates.NAMED_REF_NODE_UPDATE)
        );
        runner = consumer;
        treeBinding.value().onTreeChanged(treeChangeEvent -> {});
    }

    /**
     * Replaces the whole tree content, placeholder included, with the branch converted from
     * treeDataNode, mapping each node to a NamedRef with ReportingEntityConverter. Unlike event
     * handling, this does not go through the runner.
     */
    public void init(TreeDataNode treeDataNode) {
        nodeTree.reset(SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(
                treeDataNode,
                ReportingEntityConverter::convertToNamedRef
        ));
    }

    /**
     * Returns the filtered view, so callers see only nodes that pass PermissionPredicate.
     */
    public RTree<NamedRef> tree() {
        return treeBinding.value();
    }

    /**
     * Dispatches by event type; any other kind of ModelEvent is ignored.
     */
    public void modelChanged(ModelEvent event) {
        if (event instanceof IdentifiableInsertEvent) handleInsert((IdentifiableInsertEvent) event);
        else if (event instanceof IdentifiableRemoveEvent) handleRemove((IdentifiableRemoveEvent) event);
        else if (event instanceof IdentifiableEditEvent) handleEdit((IdentifiableEditEvent) event);
    }

    /**
     * Each lookup checks access to the ref's oid first, so a caller without permission gets an
     * ActorRuntimeException before any conversion happens. The conversion itself can throw
     * IdentifiableNotFoundException.
     */
    public ReportingEntity lookupReportingEntity(
            final ReportingEntityRef ref
    ) throws IdentifiableNotFoundException {
        checkPermission(ref);
        return ReportingEntityConverter.convertAccountingArea(ref.oid);
    }

    public CostCenter lookupCostCenter(
            final CostCenterRef ref
    ) throws IdentifiableNotFoundException {
        checkPermission(ref);
        return ReportingEntityConverter.convertBusinessUnit(ref.oid);
    }

    public CostCenterGroup lookupCostCenterGroup(
            final CostCenterGroupRef ref
    ) throws IdentifiableNotFoundException {
        checkPermission(ref);
        return ReportingEntityConverter.convertBusinessUnitGroup(ref.oid);
    }

    public ConsolidationReportingEntity lookupConsolidationReportingEntity(
            final ConsolidationReportingEntityRef ref
    ) throws IdentifiableNotFoundException {
        checkPermission(ref);
        return ReportingEntityConverter.convertConsolidationAccountingArea(ref.oid);
    }

    /**
     * Converts the edited element at once and queues only the node update. The node is found by
     * the oid of the converted ref, so the edit must refer to a node that is already in the tree.
     */
    private void handleEdit(IdentifiableEditEvent edit) {
        final var namedRef = ReportingEntityConverter.convertToNamedRef((AccountingAreaElement)edit.getIdentifiable());
        var oid = namedRef.getRef().oid;
        this.runner.accept(() -> {
            findNode(oid).update(BeamableNodeUpdate.of(new NamedRefUpdate(namedRef)));
        });
    }

    /**
     * Removes the child at the event's index under the parent found by oid, so the tree's child
     * order has to mirror the model's order. For example, removed index 2 extracts the third child
     * of that parent.
     */
    private void handleRemove(IdentifiableRemoveEvent remove) {
        long parentOid = remove.getParent().getObjectID();
        this.runner.accept(() -> {
            findNode(parentOid).asBranch().wChildren().extractAt(remove.getRemovedChildIndex());
        });
    }

    /**
     * Builds the complete subtree for the inserted element, descendants included, before queueing.
     * The runner then only injects one prepared branch at the inserted index.
     */
    private void handleInsert(IdentifiableInsertEvent insert) {
        long parentOid = insert.getParent().getObjectID();
        final var insChild = (AccountingAreaElement)insert.getInsertedChild();
        WBranch<NamedRef> converted = WBranch.of(ReportingEntityConverter.convertToNamedRef(insChild));
        if (!insChild.getChildren().isEmpty()) {
            injectChildren(insChild, converted);
        }
        final int idx = insert.getInsertedChildIndex();
        this.runner.accept(() -> {
            findNode(parentOid).asBranch().wChildren().injectAt(
                    idx,
                    converted
            );
        });
    }

    /**
     * Recursively mirrors the parent's children under parentNode in list order. Because children
     * are added in that order, the index from indexOf equals the number already injected; for
     * example, the third child goes to index 2.
     */
    private static void injectChildren(
            @NotNull final AccountingAreaElement parent,
            @NotNull final WNode<NamedRef> parentNode
    ) {
        parent.getChildren().forEach(child -> {
            var childNode = WBranch.of(ReportingEntityConverter.convertToNamedRef((AccountingAreaElement) child));
            int idx = parent.getChildren().indexOf(child);
            parentNode.asBranch().wChildren().injectAt(idx, childNode);
            if (!child.getChildren().isEmpty()) {
                injectChildren((AccountingAreaElement) child, childNode);
            }
        });
    }

    /**
     * Searches the root and then its descendants for the first node whose payload oid equals oid.
     * It scans the unfiltered tree, so nodes hidden from the user are still found.
     */
    private WNode<NamedRef> findNode(long oid) {
        return nodeTree
                .root()
                .wFollowedByDescendants()
                .firstMatch(it -> it.payload().getRef().oid == oid);
    }

    /**
     * Access passes with accounting-area access permission on the oid or, failing that, with the
     * SHOW_CONSOLIDATION legal-entity permission. Otherwise it throws an ActorRuntimeException
     * with NO_PERMISSION and a German display message containing the oid.
     */
    private void checkPermission(Ref objectToCheckPermission) {
        if (securityManager.hasPermission(SummaPermissions.createAccountingAreaAccessPermission(objectToCheckPermission.oid, false))) {
            return;
        } else if (securityManager.hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION)) {
            return;
        }
        throw new ActorRuntimeException(
                Failure.ofReason(
                        CustomFailureReason.NO_PERMISSION,
                        DisplayDataFormatContextManager.toDisplayString(
                                (Data) UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                                        .param("%1", objectToCheckPermission.oid)
                                        .build()
                        )
                )
        );
    }
}
