/*
 * Base for identifiable OLAP elements that take no children: the parent property starts empty and
 * the child list rejects every change.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.binding.collection.list.ListChange;
import com.calnolio.binding.collection.list.R_ObservableList;
import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;

import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObject;

public abstract class LNOLAPNoChildrenIdentifiableElement extends LNOLAPIdentifiableElement {

    private final ObservableObject<LNOLAPElement> parent;

    private final W_ObservableList<LNOLAPElement> children;

    /**
     * The object ID also serves as the element's string ID.
     */
    protected LNOLAPNoChildrenIdentifiableElement(LNOLAPHierarchy hierarchy, long objectID, String name) {
        super(hierarchy, objectID, Long.toString(objectID), name);

        // Starts null and nothing in this class sets it, so these elements report no parent unless
        // other code sets the property.
        this.parent = new SimpleObject<>(null);
        // The after-change listener throws IllegalStateException on any insert, remove or replace,
        // so any attempt to add or remove a child fails.
        this.children = W_ObservableList.<LNOLAPElement>of().onAfterChange(
                (R_ObservableList<LNOLAPElement> list, ListChange change, int from, int to,
                 LNOLAPElement remove, LNOLAPElement insert) -> {
                    throw new IllegalStateException("no change for identifiable element");
                }
        );
    }

    @Override
    public W_ObservableList<LNOLAPElement> propChildren() {
        return this.children;
    }

    @Override
    public ObservableObject<? extends LNOLAPElement> propParent() {
        return this.parent;
    }

}
