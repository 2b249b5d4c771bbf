/*
 * Listens for account changes in the model and mirrors them onto the category trees handed to
 * clients, one tree per position model. handleEvent picks a branch by the concrete event type and
 * reads every model value it needs at once: references, position model OIDs, parents and child
 * indices. It then hands the scheduler a task that only touches the trees. Move, edit, sort and
 * put events get their tree from the handler by position model OID and do nothing when that tree
 * is absent, while remove events scan every tree in the iterable.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.tree.BeamableNodeUpdate;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefUpdate;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.notification.AccountFIModelSortEvent;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.database.notification.AccountModelMoveEvent;
import com.calnolio.summa.database.notification.AccountModelPutEvent;
import com.calnolio.summa.database.notification.AccountModelRemoveEvent;

import java.util.function.Consumer;

import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Receives {@link ModelEvent}s and translates them into updates issued to a {@link WTree WTree}.
 *
 */
final class AccountCategoryUpdater {


    /**
     * Runs each tree update; handleEvent never changes a tree directly, only through tasks passed
     * here.
     */
    @NotNull
    private final Consumer<Runnable> scheduler;

    /**
     * Gives the tree for a position model OID; every getTree call is preceded by a hasTree check.
     */
    @NotNull
    private final CategoryHandler handler;

    /**
     * Used only for removals, where the event carries just the account OID and no position model
     * to pick a tree by.
     */
    @NotNull
    private final ObjectIterable<WTree<NamedRef>> trees;

    /**
     * @param handler   the handler being used
     * @param scheduler the scheduler to be used for scheduling of tree updates
     * @param trees     the trees which have been provided to the clients
     */
    AccountCategoryUpdater(@NotNull final CategoryHandler handler, @NotNull final Consumer<Runnable> scheduler, // NOSONAR
                           @NotNull final ObjectIterable<WTree<NamedRef>> trees) {
        this.handler = handler;
        this.scheduler = scheduler;
        this.trees = trees;
    }

    /**
     * Maps the {@link ModelEvent} to updates on the {@link WTree WTree}.
     *
     * @param event the event retrieved from the model listener
     */
    void handleEvent(final ModelEvent event) { // NOSONAR
        // Model values are captured in each branch before scheduling, so the task works from the
        // state at event time rather than whatever the model holds when the task runs.
        if (event instanceof AccountModelMoveEvent) {
            final AccountModelMoveEvent moveEvent = (AccountModelMoveEvent) event;
            final NamedRef ref = CategoryElementConverter.convert(moveEvent.account());
            final long oldPositionModelOID = moveEvent.oldWorkspace().getObjectID();
            final long newPositionModelOID = moveEvent.newWorkspace().getObjectID();
            final NamedRef newParent = CategoryElementConverter.convert(moveEvent.newParent());
            // The insert index is the account's place among the new parent's position and account
            // children, with the parent fetched by its OID; e.g. if the account is third in that
            // list, the branch is injected at index 2.
            final int insertIndex = ((FinancialPosition) IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(newParent.oid())).getPositionAndAccountChildren()
                    .indexOf(moveEvent.account());

            scheduler.accept(() -> {
                if (handler.hasTree(oldPositionModelOID)) {
                    final WTree<NamedRef> oldTree = handler.getTree(oldPositionModelOID);
                    // Removing from the old tree first and injecting into the new one second also
                    // covers a move within one position model, where both OIDs name the same tree.
                    oldTree.node(ref).extractFromParent();
                }
                if (handler.hasTree(newPositionModelOID)) {
                    final WTree<NamedRef> newTree = handler.getTree(newPositionModelOID);
                    newTree.node(newParent).asBranch().children().injectAt(insertIndex, WBranch.of(ref));
                }
            });
        } else if (event instanceof AccountModelEditEvent) {
            final Account account = ((AccountModelEditEvent) event).getAccount();
            final NamedRef ref = CategoryElementConverter.convert(account);
            final long positionModelOID = account.getPositionModel().getObjectID();
            // Despite its name, this is the parent the model reports now; it is compared with the
            // parent the tree still shows, to tell an in-place edit from a reparenting.
            final long oldParentModelOID = account.getParentPosition().getObjectID();
            final NamedRef newParent = CategoryElementConverter.convert(account.getParentPosition());

            scheduler.accept(() -> {
                if (handler.hasTree(positionModelOID)) {
                    final WTree<NamedRef> tree = handler.getTree(positionModelOID);
                    final WNode<NamedRef> node = tree.nodeOrNull(ref);
                    if (node == null) {
                        // A missing node ends the task with a warning, and nothing is inserted in
                        // its place.
                        Logger.warning(Text.valueOf("node not found in model"));
                        return;
                    }

                    final long currentParentPositionOID = node.parent().payload().oid();
                    if (currentParentPositionOID == oldParentModelOID) {
                        // parent has not changed - simple update
                        node.update(BeamableNodeUpdate.of(new NamedRefUpdate(ref)));
                    } else {
                        // When the parents differ, the node is moved and appended after the new
                        // parent's existing children, since this event carries no index.
                        node.extractFromParent();
                        tree.node(newParent).asBranch().children().inject(WBranch.of(ref));
                    }
                }
            });
        } else if (event instanceof AccountFIModelSortEvent) {
            final Account account = ((AccountFIModelSortEvent) event).getAccount();
            final NamedRef ref = CategoryElementConverter.convert(account);
            final long positionModelOID = account.getPositionModel().getObjectID();
            // Index of the account within its parent's children after sorting; e.g. sorting it to
            // the front gives 0, so the branch is reinserted first.
            final int insertIndex = account.getParentPosition().getPositionAndAccountChildren().indexOf(account);
            final NamedRef newParent = CategoryElementConverter.convert(account.getParentPosition());

            scheduler.accept(() -> {
                if (handler.hasTree(positionModelOID)) {
                    final WTree<NamedRef> tree = handler.getTree(positionModelOID);
                    final WNode<NamedRef> node = tree.nodeOrNull(ref);
                    if (node == null) {
                        Logger.warning(Text.valueOf("node not found in model"));
                        return;
                    }
                    // re-attach the node under its current parent
                    node.extractFromParent();
                    tree.node(newParent).asBranch().children().injectAt(insertIndex, WBranch.of(ref));
                }
            });
        } else if (event instanceof AccountModelPutEvent) {
            final Account account = ((AccountModelPutEvent) event).getAccount();
            final long positionModelOID = account.getPositionModel().getObjectID();
            final NamedRef ref = CategoryElementConverter.convert(account);
            // The index comes from the model's child list, so the new branch lands at the same
            // slot the account holds there.
            final int insertIndex = account.getParentPosition().getPositionAndAccountChildren().indexOf(account);
            final NamedRef newParent = CategoryElementConverter.convert(account.getParentPosition());

            scheduler.accept(() -> {
                if (handler.hasTree(positionModelOID)) {
                    final WTree<NamedRef> tree = handler.getTree(positionModelOID);
                    tree.node(newParent).asBranch().children().injectAt(insertIndex, WBranch.of(ref));
                }
            });
        } else if (event instanceof AccountModelRemoveEvent) {
            // The event gives only the account OID, so the reference is built from it rather than
            // converted from an account object.
            final NamedRef ref = NamedRef.of(AccountRef.of(((AccountModelRemoveEvent) event).getAccountOID()));

            scheduler.accept(() -> {
                for (WTree<NamedRef> tree : trees) {
                    final WNode<NamedRef> node = tree.nodeOrNull(ref);
                    // Trees without the account are skipped, so the node is detached from every
                    // tree that holds it.
                    if (node == null) {
                        continue;
                    }
                    node.extractFromParent();
                }
            });
        }
    }
}
