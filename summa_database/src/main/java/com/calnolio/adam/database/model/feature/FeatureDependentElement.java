package com.calnolio.adam.database.model.feature;

import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.HierarchyElement;

public interface FeatureDependentElement {

    void updateFeature(HierarchyElement parent, boolean isAdd);

    /**
     * Starts the search at parent itself. Returns the nearest FeatureNode above it, or null if
     * parent is null or there is none.
     */
    static FeatureNode findParentFeature(HierarchyElement parent) {
        while (parent != null && !(parent instanceof FeatureNode)) {
            // Only nodes have a parent in the tree; a tree (the top) has none.
            parent = parent instanceof Node ? ((Node) parent).getParent() : null;
        }

        return (FeatureNode) parent;
    }
}
