package com.calnolio.sarah.database.model.workspace;

/**
 * A workspace element that holds model data of its own and is opened by a permission.
 */
public interface Workspace extends WorkspaceElement, PermissionDependentWorkspace {
}
