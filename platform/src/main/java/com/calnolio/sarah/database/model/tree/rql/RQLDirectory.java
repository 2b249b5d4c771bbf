package com.calnolio.sarah.database.model.tree.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import ln.base_util.Castable;

/**
 * A directory node in the RQL tree that stands for a T.
 */
public interface RQLDirectory<T> extends Castable<T>, RQLHierarchyElement {
}
