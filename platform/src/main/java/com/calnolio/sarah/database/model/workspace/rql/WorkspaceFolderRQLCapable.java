package com.calnolio.sarah.database.model.workspace.rql;

/**
 * The REST resource of a folder of the workspace tree; workspace elements name it as their parent.
 */
public interface WorkspaceFolderRQLCapable extends RQLHierarchyElement {
}
