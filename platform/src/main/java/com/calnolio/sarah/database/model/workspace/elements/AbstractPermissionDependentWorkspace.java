/*
 * Abstract workspace element that declares getPermission from PermissionDependentWorkspace without
 * implementing it, so concrete subclasses must. It adds no state. Each of its six constructors
 * passes its arguments straight to the matching AbstractWorkspaceElement constructor, so the name,
 * object ID and workspace-file handling come from there.
 */
package com.calnolio.sarah.database.model.workspace.elements;

import com.calnolio.sarah.database.model.workspace.PermissionDependentWorkspace;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace entry that a permission opens (see getPermission).
 */
public abstract class AbstractPermissionDependentWorkspace extends AbstractWorkspaceElement
		implements PermissionDependentWorkspace {

	protected AbstractPermissionDependentWorkspace() {
		super();
	}

	protected AbstractPermissionDependentWorkspace(@NotNull NameData name) {
		super(name);
	}

	protected AbstractPermissionDependentWorkspace(long objectID, @NotNull NameData name) {
		super(objectID, name);
	}

	protected AbstractPermissionDependentWorkspace(@NotNull LNElement element) {
		super(element);
	}

	protected AbstractPermissionDependentWorkspace(LogConstructorElement element) {
		super(element);
	}

	protected AbstractPermissionDependentWorkspace(InstanceConstructorElement element) {
		super(element);
	}
}
