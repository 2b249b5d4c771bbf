/*
 * Keeps a tree of NamedRef nodes in step with database notifications, and builds such trees from
 * identifiables. Subclasses supply the two conversions to NamedRef. Each apply method converts the
 * event's data first and then passes a closure to actorAccess, so the WTree is only read and
 * changed inside that closure. An apply method does nothing when the event's parent is not in the
 * tree. The static streamTree flattens any tree into a pre-order stream.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal;

import com.calnolio.base.collection.Update;
import com.calnolio.base.collection.list.IIntListBuilder;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.tree.BeamableNodeUpdate;
import com.calnolio.base.collection.tree.RNode;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefUpdate;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDataModelHandler {
    /**
     * Each apply method passes its tree reads and changes to this consumer instead of running them
     * directly.
     */
    protected final Consumer<Runnable> actorAccess;

    public AbstractDataModelHandler(Consumer<Runnable> actorAccess) {
        this.actorAccess = actorAccess;
    }

    protected abstract NamedRef convertIdentifiable(Identifiable identifiable);

    protected abstract NamedRef convertTreeDataNode(TreeDataNode treeDataNode);

    protected final void applyEditEvent(IdentifiableEditEvent editEvent, WTree<NamedRef> tree) {
        final NamedRef parentRef = convertIdentifiable(editEvent.getIdentifiable());
        // The conversion above runs before the closure is handed over, so the closure captures
        // only the finished NamedRef.
        actorAccess.accept(() -> {
            if (tree.contains(parentRef)) {
                // Pushes the freshly converted ref into the existing node as an update. A ref that
                // is not in the tree is ignored and never added.
                tree.node(parentRef).update(
                        BeamableNodeUpdate.of((Update<NamedRef>) new NamedRefUpdate(parentRef)));
            }
        });
    }

    protected final void applyRemoveEvent(IdentifiableRemoveEvent removeEvent, WTree<NamedRef> tree) {
        final NamedRef parentRef = convertIdentifiable(removeEvent.getParent());
        final long removedChildOID = removeEvent.getRemovedChildOID();
        actorAccess.accept(() -> {
            // Children are matched by OID alone, so every child whose payload carries the removed
            // OID is taken out of the parent's child set.
            if (tree.contains(parentRef)) {
                tree.node(parentRef)
                        .asBranch()
                        .children()
                        .extractIf(remainingChild -> remainingChild.payload().oid() == removedChildOID);
            }
        });
    }

    protected final void applySortEvent(SortChildrenEvent sortChildrenEvent, WTree<NamedRef> tree) {
        final NamedRef parentRef = convertIdentifiable(sortChildrenEvent.getParent());
        //get reference children list
        final IList<NamedRef> referenceChildrenList = sortChildrenEvent.getNewChildren()
                .stream()
                .map(this::convertTreeDataNode)
                .collect(IList.collector());
        actorAccess.accept(() -> {
            if (tree.contains(parentRef)) {
                final IIntListBuilder orderBuilder = IIntListBuilder.of();
                final WListSet<RNode<NamedRef>> children = tree.node(parentRef).asBranch().children();
                for (RNode<NamedRef> child : children) {
                    // Records, for each current child in its current order, that child's position
                    // in the event's new list. For example, current children [A, B, C] with new
                    // order [C, A, B] give [1, 2, 0], which is then passed to order.
                    orderBuilder.inject(referenceChildrenList.indexOf(child.payload()));
                }
                children.order(orderBuilder.build());
            }
        });
    }

    protected final WBranch<NamedRef> createBranchWithChildHierarchy(
            @NotNull Identifiable treeNodeIdentifiable,
            Predicate<Identifiable> isBranchNode,
            Function<Identifiable, List<? extends Identifiable>> childrenFactory) {
        WBranch<NamedRef> treeNode = WBranch.of(convertIdentifiable(treeNodeIdentifiable));
        // Children are requested only for nodes the predicate marks as branches. Any other node
        // stays a leaf, and childrenFactory is never called for it.
        if (isBranchNode.test(treeNodeIdentifiable)) {
            List<? extends Identifiable> children = childrenFactory.apply(treeNodeIdentifiable);
            if (!children.isEmpty()) {
                for (Identifiable child : children) {
                    // Recurses depth-first, so each child is added with its whole subtree already
                    // built, in the order the factory lists them.
                    treeNode.children().inject(createBranchWithChildHierarchy(child, isBranchNode, childrenFactory));
                }
            }
        }
        return treeNode;
    }

    /**
     * Yields the node first, then each child's subtree in turn. For example, root R with children
     * A (which has child A1) and B gives R, A, A1, B. Recursion depth grows with tree depth.
     */
    protected static <T> Stream<T> streamTree(T branch, Function<T, Stream<? extends T>> childrenFactory) {
        return Stream.concat(Stream.of(branch), childrenFactory.apply(branch).flatMap(c -> streamTree(c, childrenFactory)));
    }
}
