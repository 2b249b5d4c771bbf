package com.calnolio.sarah.database.model.util;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An element of a tree of model objects (a node or a tree root), which can be copied under a new
 * parent.
 */
public interface HierarchyElement extends Identifiable {
}
