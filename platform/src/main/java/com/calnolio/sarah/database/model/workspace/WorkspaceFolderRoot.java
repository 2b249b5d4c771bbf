package com.calnolio.sarah.database.model.workspace;

import ln.base_data.i18n.UIName;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The root folder of the workspace tree.
 */
public class WorkspaceFolderRoot extends AbstractWorkspaceFolder {

	public WorkspaceFolderRoot() {
		super(UIName.DE("Arbeitsbereiche"));
	}

	/** Reads the root folder with the whole workspace tree below it. */
	public WorkspaceFolderRoot(@NotNull LNElement element) {
		super(element);
	}

	public WorkspaceFolderRoot(LogConstructorElement element) {
		super(element);
	}

	public WorkspaceFolderRoot(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	protected int getRootFolderListIndex() {
		return 0;
	}
}
