/*
 * Mirrors position changes in the model onto the category trees given to clients, which are held
 * in a map keyed by position model OID. handleEvent handles edit, insert and remove events: it
 * reads the needed references, OIDs and indices from the model at once, then passes the scheduler
 * a task that looks up the tree and updates it. Edits refresh a node's payload in place, inserts
 * add a new branch under the parent at the event's index, and removes detach the node. Other event
 * types are ignored.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.tree.BeamableNodeUpdate;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefUpdate;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.position.Position;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Receives {@link ModelEvent}s and translates them into updates issued to a {@link WTree WTree}.
 *
 */
final class PositionCategoryUpdater {


    @NotNull
    private final Consumer<Runnable> scheduler;

    @NotNull
    private final WMap<Long, WTree<NamedRef>> trees;

    /**
     * @param scheduler       the scheduler to be used for scheduling of tree updates
     * @param trees           the trees which have been provided to the clients, keyed by position model OID
     */
    PositionCategoryUpdater(@NotNull final Consumer<Runnable> scheduler, @NotNull final WMap<Long, WTree<NamedRef>> trees) {
        this.scheduler = scheduler;
        this.trees = trees;
    }

    /**
     * Maps the {@link ModelEvent} to updates on the {@link WTree WTree}.
     *
     * @param event the event retrieved from the model listener
     */
    void handleEvent(final ModelEvent event) { // NOSONAR
        if (event instanceof IdentifiableEditEvent) {
            // The edited identifiable is cast to Position to reach its position model, so this
            // path expects position edits only.
            final long positionModelOID = ((Position) ((IdentifiableEditEvent) event).getIdentifiable()).getPositionModel().getObjectID();
            final NamedRef ref = CategoryElementConverter.convert(((IdentifiableEditEvent) event).getIdentifiable());

            scheduler.accept(() -> {
                    final WTree<NamedRef> tree = trees.get(positionModelOID);
                    // The node keeps its place; only its payload is replaced with the freshly
                    // converted reference.
                    tree.node(ref).update(BeamableNodeUpdate.of(new NamedRefUpdate(ref)));
                });
        } else if (event instanceof IdentifiableInsertEvent) {
            final Position insertedChild = (Position) ((IdentifiableInsertEvent) event).getInsertedChild();
            final WBranch<NamedRef> insertionBranch = WBranch.of(CategoryElementConverter.convert(insertedChild));
            final long positionModelOID = insertedChild.getPositionModel().getObjectID();

            final NamedRef ref = CategoryElementConverter.convert(((IdentifiableInsertEvent) event).getParent());
            // The index comes from the event itself; e.g. a child inserted as the second child of
            // its parent is injected at index 1.
            final int insertIndex = ((IdentifiableInsertEvent) event).getInsertedChildIndex();

            scheduler.accept(() -> trees.get(positionModelOID).node(ref).asBranch().children().injectAt(insertIndex, insertionBranch));
        } else if (event instanceof IdentifiableRemoveEvent) {
            final NamedRef imdbRef = NamedRef.of(ItemRef.of(((IdentifiableRemoveEvent) event).getRemovedChildOID()));
            // The position model is taken from the parent, fetched by its OID, and the reference
            // is built from the removed child's OID alone.
            final long positionModelOID = ((Position) IdentifiableManager.current().getIdentifiableThrowRuntimeException(((IdentifiableRemoveEvent) event).getParent().getObjectID())).getPositionModel().getObjectID();

            scheduler.accept(() -> {
                final WTree<NamedRef> tree = trees.get(positionModelOID);
                final WNode<NamedRef> node = tree.node(imdbRef);
                node.extractFromParent();
            });
        }
    }
}
