/*
 * Holds the actor-side adjustment level tree and carries out reads and edits of valuation level
 * objects for the actor API. The raw tree starts as one placeholder node and is replaced through
 * resetRoot. What callers see is a filtered view of it that hides the deltas and groups the
 * session's user may not access. Database model events are turned into tree changes that run
 * through actorAccess, so they reach the tree in event order. Request methods first check modify
 * or show permission, then resolve the object by id and require a ValuationLevelTreeElement before
 * they read or change the database model.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.binding.TrivialBinding;
import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.collection.tree.BeamableNodeUpdate;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevel;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElement;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroup;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroupRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.GenericIdentifiableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefUpdate;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.common.bindings.TreeBinding;
import com.calnolio.fi_api.common.bindings.TreeFilterModification;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.summa.database.model.datalevel.AbstractValuationLevelFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelTreeElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal.AbstractDataModelHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the adjustment level tree for actor access and performs the permission-checked modifications on it.
 */
public final class AdjustmentLevelHandler extends AbstractDataModelHandler
{

    /**
     * Unfiltered tree; it changes only through resetRoot and handleModelEvent, and the exposed
     * view is derived from it.
     */
    private final WTree<NamedRef> rootTree;
    /**
     * Permission-filtered view over rootTree, built with a filter bound to this session's security
     * manager.
     */
    private final TreeBinding<NamedRef> treeBinding;

    public AdjustmentLevelHandler(String sessionId, Consumer<Runnable> runInActor)
    {
        super(runInActor);
        // A placeholder root with object id -1 keeps the tree non-empty until resetRoot supplies
        // the real hierarchy.
        this.rootTree = WTree.of(WBranch.of(NamedRef.of(GenericIdentifiableRef.of(-1L), "Placeholder before reset")));
        this.treeBinding = TreeBinding.modifyTree(TrivialBinding.of(this.rootTree),
                new TreeFilterModification<>(this.rootTree, new AdjustmentLevelTreePermissionFilter(sessionId)));
        this.treeBinding.value().onTreeChanged(e -> { /* just register */ });
    }

    /**
     * Returns the filtered view, not rootTree, so callers only see nodes the filter lets through.
     */
    public RTree<NamedRef> tree()
    {
        return treeBinding.value();
    }

        /**
         * Used by handleModelEvent, so event payloads are built the same way as the payloads
         * already in the tree.
         */
        @Override
        protected NamedRef convertIdentifiable(Identifiable identifiable)
        {
            return AdjustmentLevelConverter.toNamedRef(identifiable);
        }

        @Override
        protected NamedRef convertTreeDataNode(TreeDataNode node)
        {
            return ValuationLevelDataModelGeneratorImpl.convertNode(node);
        }

        /**
         * Replaces the whole raw hierarchy; the filtered view follows through treeBinding.
         */
        void resetRoot(WNode<NamedRef> nodes)
        {
            this.rootTree.reset(nodes);
        }

        /**
         * Converts event data on the calling thread, while every tree mutation runs inside
         * actorAccess. Remove and sort events go to the inherited helpers with rootTree, and any
         * other event type is ignored.
         */
        void handleModelEvent(ModelEvent event)
        {
            if (event instanceof IdentifiableInsertEvent) {
            IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
            assert insertEvent.getParent() instanceof ValuationLevelTreeElement : "ModelEvent should contain ValuationLevelTreeElements only";
            Identifiable inserted = insertEvent.getInsertedChild();
            // The model's child index is used directly as the slot among the parent's children, so
            // index 2 places the new branch third; both orders must match.
            int position = insertEvent.getInsertedChildIndex();
            NamedRef insertedParentVLTE = convertIdentifiable(insertEvent.getParent());
            // The inserted object becomes a whole branch: for AbstractValuationLevelFolder
            // objects, their children are passed in as well, so a folder inserted with content
            // arrives with its descendants.
            WBranch<NamedRef> insertedChild = createBranchWithChildHierarchy(
                    inserted,
                    identifiable -> identifiable instanceof AbstractValuationLevelFolder,
                    identifiable -> ((AbstractValuationLevelFolder) identifiable).getChildren());
            actorAccess.accept(() -> rootTree.node(insertedParentVLTE).asBranch().children()
                    .injectAt(position, insertedChild));
        } else if (event instanceof IdentifiableRemoveEvent) {
            applyRemoveEvent((IdentifiableRemoveEvent) event, rootTree);
        }
        else if (event instanceof IdentifiableEditEvent) {
            // Converted before entering the actor, so the new payload holds the name and
            // consolidation flag the model has when the event is handled.
            NamedRef element = convertIdentifiable(((IdentifiableEditEvent) event).getIdentifiable());
            actorAccess.accept(() -> {
                // Looked up inside the actor, so the old flag, parent and index come from the tree
                // as the previously queued events left it.
                WNode<? extends NamedRef> oldElem = rootTree.node(element);
                // A NamedRefUpdate keeps the node's existing ref. When the consolidation flag
                // differs, the ref itself must change, so the node is swapped for a new leaf
                // branch instead of being updated.
                if (oldElem.payload().getRef() instanceof AdjustmentLevelElementRef
                        && ((AdjustmentLevelElementRef) oldElem.payload().getRef()).isConsolidatable() != ((AdjustmentLevelElementRef) element.getRef()).isConsolidatable()) {
                    // if consolidatable property changes remove and replace node
                    NamedRef parentNamedRef = oldElem.parent().payload();
                    // Captured once so extract and inject use the same slot.
                    int posInParent = oldElem.indexInParent();
                    WListSet<WBranch<NamedRef>> wElements = rootTree.node(parentNamedRef).asBranch().children();
                    // Extracting and then injecting at the same index keeps sibling order: with
                    // posInParent 1, the old node leaves slot 1 and the replacement takes slot 1.
                    wElements.extractAt(posInParent);
                    wElements.injectAt(posInParent, WBranch.of(element));
                } else {
                    // Same flag, or a ref that is not an element ref: the payload is updated in
                    // place, keeping position and children.
                    rootTree.node(element).update(BeamableNodeUpdate.of(new NamedRefUpdate(element)));
                }
            });
        }
        else if (event instanceof SortChildrenEvent) {
            applySortEvent((SortChildrenEvent) event, rootTree);
        }
    }

        /**
         * Runs the show check with per-object access rights. A delta becomes an AdjustmentLevel, a
         * group becomes an AdjustmentLevelGroup holding its converted assigned deltas, and any
         * other object is answered with a bad request.
         */
        @NotNull
        AdjustmentLevelElement loadElement(@NotNull AdjustmentLevelElementRef elementRef) throws IdentifiableNotFoundException
        {
            long objectID = elementRef.oid;
            checkShowPermission(objectID, true);
            Identifiable identifiable = IdentifiableManager.current().getIdentifiable(objectID);
            if (identifiable instanceof ValuationLevelDelta) {
                return AdjustmentLevelConverter.toAdjustmentLevel((ValuationLevelDelta) identifiable);
            }
            if (identifiable instanceof ValuationLevelGroup) {
                ValuationLevelGroup vlg = (ValuationLevelGroup) identifiable;
                WSet<AdjustmentLevel> valuationLevels = WSet.of();
                // The assigned levels are read through a raw Set cast as deltas, and each one is
                // converted into the result set.
                for (ValuationLevelDelta dl : (Set<ValuationLevelDelta>) (Set) vlg.getAssignedValuationLevels()) {
                    valuationLevels.inject(AdjustmentLevelConverter.toAdjustmentLevel(dl));
                }
                return new AdjustmentLevelGroup(
                        AdjustmentLevelGroupRef.of(vlg.getObjectID(), vlg.containsConsolidationValuationLevelDeltas()),
                        vlg.getName().stringValue(), valuationLevels);
            }
            // Reached for folders and any other object that is neither delta nor group; the
            // message names its concrete class.
            throw new ActorRuntimeException(Failure.badRequest(identifiable.getClass().getName() + " no instance of ValuationLevel"));
        }

        /**
         * Needs modify permission. The new level is always a DEFAULT_DELTA created in the object
         * with the parent's id, which the cast requires to be a Folder; the returned ref is built
         * from the new id alone.
         */
        @NotNull
        AdjustmentLevelRef createAdjustmentLevel(@NotNull Ref parent, @NotNull String name) throws
                IdentifiableNotFoundException
        {
            checkModifyPermission();
            ValuationLevelDelta element = ValuationLevelDelta.create(Name.valueOf(name), true,
                    ValuationLevelDeltaType.DEFAULT_DELTA, (Folder) IdentifiableManager.current().getIdentifiable(parent.oid));
            return AdjustmentLevelRef.of(element.getObjectID());
        }

        /**
         * The group is created in the parent folder first; then each ref in list is resolved to a
         * ValuationLevelDelta and assigned in list order. An empty list gives a group with no
         * assigned levels.
         */
        @NotNull
        AdjustmentLevelGroupRef createAdjustmentLevelGroup(@NotNull Ref parent, @NotNull String name, @NotNull RList<AdjustmentLevelRef> list) throws
                IdentifiableNotFoundException
        {
            checkModifyPermission();
            ValuationLevelGroup element = ValuationLevelGroup.create(Name.valueOf(name), true,
                    (Folder) IdentifiableManager.current().getIdentifiable(parent.oid));
            IdentifiableManager manager = IdentifiableManager.current();
            List<ValuationLevelDelta> valuationLevels = new ArrayList<>();
            for (AdjustmentLevelRef vlr : list) {
                valuationLevels.add((ValuationLevelDelta) manager.getIdentifiable(vlr.oid));
            }
            element.setAssignedValuationLevels(valuationLevels);
            return AdjustmentLevelGroupRef.of(element.getObjectID());
        }

        /**
         * Needs modify permission. An id that no longer resolves is ignored, so deleting the same
         * element twice does nothing the second time, while objects outside the workspace are
         * rejected.
         */
        void deleteElement(NamedRef element)
        {
            checkModifyPermission();
            try {
                Identifiable identifiable = IdentifiableManager.current().getIdentifiable(element.oid());
                requireTreeElement(identifiable);
                AbstractActorAccess.deleteIdentifiable(identifiable);
            } catch (IdentifiableNotFoundException ignore) {
            }
        }

        /**
         * The cast requires every tree element reached here to be a DefaultIdentifiable; the new
         * text goes through Name.safeValueOf.
         */
        void renameElement(@NotNull Ref element, @NotNull String newName) throws IdentifiableNotFoundException
        {
            checkModifyPermission();
            Identifiable identifiable = IdentifiableManager.current().getIdentifiable(element.oid);
            requireTreeElement(identifiable);
            ((DefaultIdentifiable) identifiable).setName(Name.safeValueOf(newName));
        }

        /**
         * Both ids must resolve to tree elements. If target is a Folder, newParentElement is
         * reparented into it; otherwise target must be a Node, and newParentElement is pasted
         * under it with false as the second argument.
         */
        void moveElement(@NotNull Ref target, @NotNull Ref newParent) throws IdentifiableNotFoundException
        {
            checkModifyPermission();
            Identifiable targetElement = requireTreeElement(IdentifiableManager.current().getIdentifiable(target.oid));
            Identifiable newParentElement = requireTreeElement(IdentifiableManager.current().getIdentifiable(newParent.oid));
            // if target is folder -> move newParentElement
            if (targetElement instanceof Folder) {
                ((FolderElement) newParentElement).setParent((Folder) targetElement);
            }
            else
                ((Node) targetElement).pasteChild((Node) newParentElement, false);
        }

        /**
         * Only the general SHOW_VALUATION_LEVELS permission counts here. Sortable children come
         * back as one inner list wrapped in an outer list; a non-Sortable element gives an empty
         * outer list, not an outer list holding one empty list.
         */
        @NotNull
        IList<IList<? extends NamedRef>> listChildren(@NotNull NamedRef parent) throws IdentifiableNotFoundException
        {
            checkShowPermission(parent.oid(), false);
            Identifiable identifiable = IdentifiableManager.current().getIdentifiable(parent.oid());
            requireTreeElement(identifiable);
            // answer with the children of the element as one list
            if (identifiable instanceof Sortable) {
                IList<NamedRef> namedRefs = ((Sortable<?>) identifiable).getSortableChildren().stream()
                        .map(AdjustmentLevelConverter::toNamedRef).collect(IList.collector());
                return IList.of(namedRefs);
            }
            return IList.of();
        }

        /**
         * Only the first list in newOrder is used. It reorders the current sortable children, and
         * the reordered list is written back through sort; a non-Sortable parent is a bad request.
         */
        void sortChildren(@NotNull NamedRef parent, @NotNull IList<IIntList> newOrder) throws IdentifiableNotFoundException
        {
            checkModifyPermission();
            Identifiable identifiableOfParent = IdentifiableManager.current().getIdentifiable(parent.oid());
            requireTreeElement(identifiableOfParent);
            if (identifiableOfParent instanceof Sortable) {
                Sortable s = (Sortable) identifiableOfParent;
                WList<? extends Identifiable> children = WList.ofAll(JdkCollectionBridge.asYdkObjectIterable(s.getSortableChildren()));
                children.order(newOrder.get(0));
                s.sort(children.collect(Collectors.toList()));
            }
            else throw new ActorRuntimeException(Failure.badRequest(parent + " is not an element with sortable children"));
        }

        /**
         * Throws a NO_PERMISSION failure carrying a German display text that names the workspace
         * when the current security manager lacks MODIFY_VALUATION_LEVELS.
         */
        private void checkModifyPermission()
        {
            if (!SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS)) {
                throw new ActorRuntimeException(
                        Failure.ofReason(CustomFailureReason.NO_PERMISSION,
                                DisplayDataFormatContextManager.toDisplayString(
                                        UIText.textDE("Sie haben nicht die Berechtigung Objekte für den Arbeitsbereich '%1' zu bearbeiten!")
                                                .param("%1", UIName.DE("Bewertungsebenen")).build())));
            }
        }

        /**
         * Returns its argument unchanged, so callers such as moveElement can check and assign in
         * one expression.
         */
        private Identifiable requireTreeElement(Identifiable id)
        {
            if (id instanceof ValuationLevelTreeElement) {
                return id;
            }
            throw new ActorRuntimeException(Failure.badRequest("The given element is not an element of the adjustment level workspace."));
        }

        /**
         * With checkAccessRights set, the check passes for a delta holding its own access
         * permission, or for a group holding its access permission whose assigned deltas all hold
         * theirs. Otherwise SHOW_VALUATION_LEVELS decides. For example, a permitted group with one
         * forbidden delta falls back to the general permission. Every denial and every missing
         * object end in the same NO_PERMISSION failure naming the oid.
         */
        private void checkShowPermission(long oid, boolean checkAccessRights)
        {
            try {
                if (checkAccessRights) {
                    Identifiable object = IdentifiableManager.current().getIdentifiable(oid);
                    if (object instanceof ValuationLevelDelta) {
                        if (SecurityManager.current().hasPermission(SummaPermissions.createValuationLevelDeltaAccessPermission(oid, false))) {
                            return;
                        }
                    } else if (object instanceof ValuationLevelGroup) {
                        if (SecurityManager.current().hasPermission(SummaPermissions.createValuationLevelGroupAccessPermission(oid, false))) {
                            Set<ValuationLevelDelta> assignedValuationLevels = (Set) ((ValuationLevelGroup) object).getAssignedValuationLevels();
                            boolean forbidden = false;
                            // Stops at the first denied delta; a group with no assigned deltas
                            // passes this loop.
                            for (ValuationLevelDelta delta : assignedValuationLevels) {
                                if (!SecurityManager.current().hasPermission(SummaPermissions.createValuationLevelDeltaAccessPermission(delta.getObjectID(), false))) {
                                    forbidden = true;
                                    break;
                                }
                            }
                            if (!forbidden) return;
                        }
                    }
                }
                // Also reached when the per-object checks were skipped or failed; the general show
                // permission alone is enough.
                if (SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS)) return;
            } catch (IdentifiableNotFoundException e) {
                // A missing object is reported as a permission denial, not as not-found.
                throw new ActorRuntimeException(
                        Failure.ofReason(CustomFailureReason.NO_PERMISSION,
                                DisplayDataFormatContextManager.toDisplayString(
                                        UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                                                .param("%1", oid).build())));
            }
            throw new ActorRuntimeException(
                    Failure.ofReason(CustomFailureReason.NO_PERMISSION,
                            DisplayDataFormatContextManager.toDisplayString(
                                    UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                                            .param("%1", oid).build())));
        }
}
