package com.calnolio.sarah.client.view.viewfiltertreemodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

/**
 * Decides which elements of a tree are valid, i.e. shown or selectable.
 */
@FunctionalInterface
public interface TreeElementFilter<T extends TreeDataNode> {

	boolean isValid(T element);
}
