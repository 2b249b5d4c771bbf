package com.calnolio.sarah.database.model.workspace.rql;

/**
 * A resource standing for a workspace element.
 */
public interface RQLWorkspaceElement extends RQLHierarchyElement {
}
