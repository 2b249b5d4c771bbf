/*
 * Concrete workspace folder that adds nothing to AbstractWorkspaceFolder: each of its
 * constructors, taking a name, a workspace-file element, or a log or instance constructor element,
 * passes its argument to the matching superclass constructor.
 */
package com.calnolio.sarah.database.model.workspace;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A folder the user created in the workspace tree.
 */
public class DefaultWorkspaceFolder extends AbstractWorkspaceFolder {

	public DefaultWorkspaceFolder(@NotNull NameData name) {
		super(name);
	}

	public DefaultWorkspaceFolder(@NotNull LNElement element) {
		super(element);
	}

	public DefaultWorkspaceFolder(LogConstructorElement element) {
		super(element);
	}

	public DefaultWorkspaceFolder(InstanceConstructorElement element) {
		super(element);
	}
}
