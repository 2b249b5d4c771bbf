package com.calnolio.adam.client.sections.translation;

import java.util.List;

/**
 * Node of a tree which caches the row format id computed for it.
 */
abstract class RowFormatNode {

    /**
     * A null parent marks the root. Upward invalidation stops there.
     */
    private RowFormatNode parent;
    /**
     * Null means "not computed yet". Any Integer value, including 0, counts as cached.
     */
    private Integer cachedRowFormatId;

    RowFormatNode(RowFormatNode parent) {
        this.parent = parent;
    }

    /**
     * Returns Object so that callers can treat the node like a generic tree node.
     */
    Object getParent() {
        return parent;
    }

    /**
     * After the first call the cached id is returned no matter which list is passed. Callers must
     * invalidate the node when the view list changes.
     */
    final int getRowFormatId(List<com.calnolio.identifiable.shared.datamodel.IdentifiableView> viewList) {
        // compute only once, until invalidated
        if (cachedRowFormatId == null) {
            cachedRowFormatId = doGetRowFormatID(viewList);
        }
        return cachedRowFormatId;
    }

    /**
     * Resets the {@link #cachedRowFormatId} of the current node and if parent is set to true, recursively of all parent
     * nodes, else recursively of all children nodes.
     * @param parent indicates if the invalidation should be performed for the parent or the children
     */
    final void invalidate(boolean parent) {
        // Upward invalidation clears only this node and its ancestors. Downward invalidation
        // clears the whole subtree.
        cachedRowFormatId = null;
        if (parent) {
            if (this.parent != null) {
                this.parent.invalidate(parent);
            }
        }
        else {
            for (int i = 0; i < getChildCount(); i++) {
                // Every child must itself be a RowFormatNode, or this cast fails.
                RowFormatNode node = (RowFormatNode) getChild(i);
                node.invalidate(parent);
            }
        }
    }

    abstract int getIndexOfChild(Object child);

    abstract Object getChild(int index);

    abstract int getChildCount();

    abstract int doGetRowFormatID(List<com.calnolio.identifiable.shared.datamodel.IdentifiableView> viewList);

}
