/*
 * Serves the adjustment level element API by routing each call to an AdjustmentLevelHandler that
 * holds the NamedRef tree. Writes go through executeWriteAccess and reads through
 * executeReadAccess, each tagged with its own path string. The handler receives runInActor so that
 * its tree changes run in this access's actor. Model events arrive through modelChanged. A model
 * locale change relevant to the current user rebuilds the whole tree after the database access.
 * Every other event goes to the handler, which patches the tree in place.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElement;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementApi;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroupRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.uri.URIPath;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * @see AbstractActorAccess
 * @see AccessRegistry
 * @see AdjustmentLevelElementApi
 */
@EnhancedBySuperJava
public final class AdjustmentLevelAccess extends AbstractActorAccess<NamedRef> implements AdjustmentLevelElementApi {
    /**
     * Does the actual create, delete, rename, move, sort and lookup work on the tree; this class
     * only routes calls to it.
     */
    private final AdjustmentLevelHandler handler;

    public AdjustmentLevelAccess(@NotNull String summaAct, @NotNull Actor operationActor) {
        super(AccessRegistry.Type.ADJUSTMENT_LEVEL, summaAct, operationActor);
        // Passing runInActor lets the handler run its tree changes on this access's actor.
        this.handler = new AdjustmentLevelHandler(summaAct, this::runInActor);
    }

    @Override
    public @NotNull ObservePromise<RTree<NamedRef>> adjustmentLevelElementTree() {
        // Exposes the handler's current tree as an observable promise.
        return ObservePromise.of(handler.tree());
    }

    @Override
    public Promise<AdjustmentLevelRef> newAdjustmentLevel(@NotNull Ref parentRef, @NotNull String name) {
        // Creation runs as a write access, and the promise resolves with the ref the handler
        // returns for the new level.
        return executeWriteAccess("actor/fi/adjustmentLevelApi/newAdjustmentLevel",
                () -> handler.createAdjustmentLevel(parentRef, name));
    }

    @Override
    public Promise<AdjustmentLevelGroupRef> newAdjustmentLevelGroup(
            @NotNull Ref parentRef,
            @NotNull String name,
            @NotNull RList<AdjustmentLevelRef> children) {
        return executeWriteAccess("actor/fi/adjustmentLevelApi/newAdjustmentLevelGroup",
                () -> handler.createAdjustmentLevelGroup(parentRef, name, children));
    }

    public void setRoot(WNode<NamedRef> root) {
        handler.resetRoot(root);
    }

    public void modelChanged(@NotNull ModelEvent event) {
        // Locale change events never reach the handler. They either rebuild the whole tree, when
        // relevant for the current user, or are dropped.
        if (isModelLocaleChangeEvent(event)) {
            if (isRelevantForCurrentUser(event)) {
                resetTree();
            }
        } else {
            // Every other event is left to the handler to apply to the existing tree.
            handler.handleModelEvent(event);
        }
    }

    @Override
    public @NotNull NamedRef convert(@NotNull Identifiable identifiable) {
        return AdjustmentLevelConverter.toNamedRef(identifiable);
    }

    @Override
    public Promise<Void> delete(@NotNull NamedRef item) {
        return executeWriteAccess("actor/fi/adjustmentLevelApi/delete",
                () -> handler.deleteElement(item));
    }

    @Override
    public Promise<IList<IList<? extends NamedRef>>> getSortableChildrenLists(@NotNull NamedRef parent) {
        // Runs as a read access. The result is a list of child lists, and orderChildren expects
        // exactly one of them.
        return executeReadAccess("actor/fi/adjustmentLevelApi/getSortableChildrenLists",
                () -> handler.listChildren(parent));
    }

    @Override
    public Promise<Void> orderChildren(@NotNull NamedRef parent, @NotNull IList<IIntList> newIndices) {
        // This check holds only when assertions are enabled; otherwise a list of any size reaches
        // the handler.
        assert newIndices.size() == 1 : "returned one children list to sort so it should be one list with new indices";
        return executeWriteAccess("actor/fi/adjustmentLevelApi/orderChildren",
                () -> handler.sortChildren(parent, newIndices));
    }

    @Override
    public @NotNull Promise<Void> changeName(@NotNull Ref item, @NotNull String newName) {
        return executeWriteAccess("actor/fi/adjustmentLevelApi/changeName",
                () -> handler.renameElement(item, newName));
    }

    @Override
    public Promise<Void> paste(@NotNull Ref source, @NotNull Ref targetFolder, @NotNull PasteType mode) {
        // Only cut, which moves an element, is supported. Any other mode fails at once with a
        // bad-request failure and starts no write access.
        if (mode != PasteType.CUT) {
            return Promise.failed(Failure.badRequest("Can only paste cut adjustment levels"));
        }
        return executeWriteAccess("actor/fi/adjustmentLevelApi/paste",
                () -> handler.moveElement(source, targetFolder));
    }

    @Override
    public Promise<AdjustmentLevelElement> lookupAdjustmentLevelElement(AdjustmentLevelElementRef ref) {
        return executeReadAccess("actor/fi/adjustmentLevelApi/lookupAdjustmentLevelElement",
                () -> handler.loadElement(ref));
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        // Declares the two notification keys for valuation level changes and model locale changes,
        // which modelChanged tells apart.
        return IList.of(ValuationLevel.NOTIFICATION_KEY, MODEL_LOCALE_CHANGE_NOTIFICATION_KEY);
    }

    private void resetTree() {
        // The rebuild is queued to run after the current database access instead of running inside
        // the event handling.
        ScheduledSingleMAPostDatabaseAccessRunner resetRunner = new ScheduledSingleMAPostDatabaseAccessRunner("Resetting adjustment level tree", true) {
            @Override
            public void run() {
                ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();
                // Builds a synthetic root with a fixed id and a German display name, placed above
                // both real roots.
                TreeDataNode rootNode = new TreeDataNode(
                        1100L,
                        UIName.DE("Alle Bewertungsebenen und -gruppen"),
                        valuationLevelModel.getClass().getName(),
                        URIPath.NIL
                );
                rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
                rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
                // The group root is added first and the delta root second, which sets the child
                // order of the rebuilt tree.
                rootNode.addChild(SummaTreeDataNodeToFiBranchConverter.convertToTreeDataNode(valuationLevelModel.getValuationLevelGroupRoot()));
                rootNode.addChild(SummaTreeDataNodeToFiBranchConverter.convertToTreeDataNode(valuationLevelModel.getValuationLevelDeltaRoot()));
                // Converts the finished TreeDataNode hierarchy into the WNode tree, mapping each
                // node with ValuationLevelDataModelGeneratorImpl.convertNode.
                WNode<NamedRef> newRoot = SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(rootNode,ValuationLevelDataModelGeneratorImpl::convertNode);

                // The root swap goes through runInActor like the handler's other tree changes,
                // replacing the whole tree in one step.
                AdjustmentLevelAccess.this.runInActor(() -> handler.resetRoot(newRoot));
            }
        };
        // Registers the runner on the current DatabaseAccess under the rebuild's path name.
        // Nothing is rebuilt until that access runs its post-access runners.
        DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("actor/fi/adjustmentLevelApi/resetAdjustmentLevelTree", resetRunner);
    }
}
