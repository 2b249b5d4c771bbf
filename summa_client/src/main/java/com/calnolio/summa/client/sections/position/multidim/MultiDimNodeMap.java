/*
 * Caches tree nodes by the pair of view node and parent, so the same view node under two parents
 * gives two entries, and separately records the changed children dimension per node. create builds
 * and registers a node, while get only looks one up and returns null when absent.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.datamodel.DimNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiDimNodeMap {

    // Reused as the lookup key in get()
    private final NodeKey lookupKey = new NodeKey(null, null);

    private final Map<NodeKey, MultiDimNode> nodesByKey = new HashMap<>();

    /**
     * The changed children dimension per node.
     */
    private final Map<MultiDimNode, Dimension> changedChildrenDimensions = new HashMap<>();

    /**
     * Fills the shared key instead of allocating one per lookup, then nulls its fields so the key
     * holds no nodes between calls.
     */
    public MultiDimNode get(DimNode viewNode, MultiDimNode parent) {
        lookupKey.parent = parent;
        lookupKey.viewNode = viewNode;

        MultiDimNode node = nodesByKey.get(lookupKey);

        lookupKey.parent = null;
        lookupKey.viewNode = null;

        return node;
    }

    public MultiDimNode create(DimNode viewNode, MultiDimNode parent) {
        MultiDimNode node = new MultiDimNode(parent, viewNode);
        put(node);
        return node;
    }

    public void put(MultiDimNode node) {
        // A node with the same view node and parent replaces the earlier entry.
        nodesByKey.put(new NodeKey(node.getViewNode(), node.getParent()), node);
    }

    /**
     * Empties only the node lookup; changed children dimensions stay until
     * clearChangedChildrenDimensions.
     */
    public void clear() {
        nodesByKey.clear();
    }

    public Dimension getChangedChildrenDimension(MultiDimNode parentNode) {
        return changedChildrenDimensions.get(parentNode);
    }

    public void setChangedChildrenDimension(MultiDimNode parentNode, Dimension detailDimension) {
        changedChildrenDimensions.put(parentNode, detailDimension);
    }

    public void removeChangedChildrenDimension(MultiDimNode parentNode) {
        changedChildrenDimensions.remove(parentNode);
    }

    public Iterator<Map.Entry<MultiDimNode, Dimension>> getAllChangedChildrenDimensions() {
        return changedChildrenDimensions.entrySet().iterator();
    }

    public void clearChangedChildrenDimensions() {
        changedChildrenDimensions.clear();
    }

    private static class NodeKey {

        private DimNode viewNode;
        private MultiDimNode parent;

        public NodeKey(DimNode viewNode, MultiDimNode parent) {
            this.viewNode = viewNode;
            this.parent = parent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NodeKey nodeKey = (NodeKey) o;

            // View nodes are compared by identity while parents use equals, which MultiDimNode
            // itself does not override.
            if (viewNode != nodeKey.viewNode) return false;
            return parent != null ? parent.equals(nodeKey.parent) : nodeKey.parent == null;
        }

        @Override
        public int hashCode() {
            int result = viewNode != null ? viewNode.hashCode() : 0;
            result = 31 * result + (parent != null ? parent.hashCode() : 0);
            return result;
        }
    }
}
