package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

import org.jetbrains.annotations.NotNull;

/**
 * Folder generator of sections that also hold apps: an app is shown with its app node instead of
 * its plain folder node.
 */
public abstract class AbstractAppSupportingFolderElementDMG extends AbstractFolderElementDMG<DefaultFolderDataModel> {

	@Override
	protected TreeDataNode buildTree(@NotNull FolderElement element) {
		if (element instanceof PersistentApp) {
			return ((PersistentApp) element).createTreeDataNode(false);
		}
		return super.buildTree(element);
	}
}
