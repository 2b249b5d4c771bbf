package com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A comparator for {@link ConsolidatableElementTreeDataNode}.
 * <p>
 * It caches the list position as a hash map. Listeners to data model events needs to call the
 * {@link #clearCache() clearCache method} on structural or positioning changes, e.g. on change of the parent node or on change of the child position.
 * The cache will then be reinitialized upon next usage.
 */
public final class ConsolidatableComparator implements Comparator<ConsolidatableElementTreeDataNode> {
    /**
     * Maps a compared node to the tree node whose parent and children give its position; the
     * no-argument constructor uses the identity function.
     */
    private final Function<TreeDataNode, @Nullable TreeDataNode> resolver;

    /**
     * Position cache from {@link ConsolidatableElementTreeDataNode#getObjectID() objectId} to an integer position in the list.
     */
    private final Map<Long, Integer> positionCache = new HashMap<>();

    /**
     * Constructor to be used for accounting area nodes, as no resolver is necessary
     */
    public ConsolidatableComparator() {
        this(Function.identity());
    }

    /**
     * Constructor to be used for accounting area sub nodes, as resolver is necessary in this case
     *
     * @param resolver Resolves from accounting area nodes to accounting area sub nodes
     */
    public ConsolidatableComparator(@NotNull Function<TreeDataNode, @Nullable TreeDataNode> resolver) {
        this.resolver = resolver;
    }

    /**
     * Compares two Nodes of type {@link ConsolidatableElementTreeDataNode}
     * <ul>
     * <li>if one node of the given class name is "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal" the positions within the parents are compared</li>
     * </ul>
     *
     * @param node      first node
     * @param otherNode second node
     * @return A negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compare(ConsolidatableElementTreeDataNode node, ConsolidatableElementTreeDataNode otherNode) {
        if (node == otherNode) { // short-circuit when both references are identical
            return 0;
        }

        if (!Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal")
                && !Util.equals(otherNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal")) {
            // Nodes with no subtotal among them are ranked by how many subtotals come before them,
            // so all nodes between the same two subtotals tie and fall back to name order.
            var cumulativeNumber = getSiblingIndex(node);
            var otherCumulativeNumber = getSiblingIndex(otherNode);

            // in case they have the same index we sort by name
            return (cumulativeNumber == otherCumulativeNumber) ? BaseLocaleManager.compareStrings(node.toString(), otherNode.toString()) : cumulativeNumber - otherCumulativeNumber;
        } else {
            // When a subtotal takes part, the plain child indices decide, which keeps subtotals at
            // their exact place in the sibling list.
            var nodeView = resolver.apply(node);
            var otherNodeView = resolver.apply(otherNode);

            if (nodeView == null || otherNodeView == null) {
                // this is the fallback in case something goes wrong (objectID is not null, but node has not been found in tree?)
                return BaseLocaleManager.compareStrings(node.toString(), otherNode.toString());
            }
            var thisParent = nodeView.getParent();
            var otherParent = otherNodeView.getParent();
            if (thisParent == null || otherParent == null) {
                // this is the fallback in case something goes wrong (objectID is not null, but node has not been found in tree?)
                return BaseLocaleManager.compareStrings(node.toString(), otherNode.toString());
            }
            return thisParent.getIndexOfChild(node) - otherParent.getIndexOfChild(otherNode);
        }
    }

    /**
     * Returns the number of subtotal siblings that come before the node. For children A, S1, B, C,
     * S2, D, where S1 and S2 are subtotals, A gets 0, B and C get 1 and D gets 2.
     */
    private int getSiblingIndex(ConsolidatableElementTreeDataNode node) {
        Integer position = positionCache.get(node.getObjectID());
        if (position != null) {
            return position;
        }
        TreeDataNode nodeView = resolver.apply(node);
        if (nodeView == null) {
            // Not cached, so the position is computed again once the node is in the tree.
            return 0; // not yet added
        }
        var parent = nodeView.getParent();
        if (parent == null) {
            return 0; // not yet added
        }
        int cumulativeNumber = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeDataNode cur = parent.getChild(i);
            // Every sibling passed on the way is cached too, so later lookups for earlier siblings
            // need no scan.
            positionCache.put(cur.getObjectID(), cumulativeNumber);
            if (cur.equals(node)) {
                return cumulativeNumber;
            }
            if (Util.equals(cur.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal")) {
                // Incremented only after the current child is stored, so a subtotal shares the
                // number of the nodes before it.
                cumulativeNumber++;
            }
        }
        // Reached when the resolved parent does not list the node; by then the scanned siblings
        // are already cached.
        throw new IllegalStateException(node + " not child of " + parent);
    }

    /**
     * Clears the cache. To be called when changes have been done to
     * sibling list(s) where this {@link ConsolidatableComparator} is used.
     * The cache will then be refilled lazy.
     */
    public void clearCache() {
        positionCache.clear();
    }
}
