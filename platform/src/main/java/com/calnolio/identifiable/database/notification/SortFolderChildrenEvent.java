package com.calnolio.identifiable.database.notification;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells views that the children of a folder were reordered.
 */
public class SortFolderChildrenEvent extends SortChildrenEvent {

	public SortFolderChildrenEvent(NotificationKey key, Folder parent) {
		super(key, parent);
	}

	@Override
	public FolderElement getParent() {
		return (FolderElement) getObject();
	}

	/**
	 * The children in their new order, read when the event is handled.
	 */
	@Override
	public List<TreeDataNode> getNewChildren() {
		List<TreeDataNode> result = new ArrayList<>();
		for (Object child : ((Folder) getObject()).getChildren()) {
			result.add(((FolderElement) child).createTreeDataNode());
		}
		return result;
	}
}
