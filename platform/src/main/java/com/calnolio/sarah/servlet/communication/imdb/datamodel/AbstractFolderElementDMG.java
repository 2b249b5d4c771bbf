package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortFolderChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.FolderElementDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Generator of a tree built from folder elements. Inserts, removals, edits and sorts of folder
 * elements are sent to the client as folder updates addressed by object ID paths.
 */
public abstract class AbstractFolderElementDMG<T extends TreeDataModel> extends AbstractModelAccessDMG<T> {

	/**
	 * The node of the element with the nodes of all its descendants.
	 */
	protected TreeDataNode buildTree(@NotNull FolderElement element) {
		TreeDataNode node = element.createTreeDataNode();
		if (element instanceof Folder) {
			for (Object child : ((Folder) element).getChildren()) {
				node.addChild(buildTree((FolderElement) child));
			}
		}
		return node;
	}

	/**
	 * Object IDs of nodes the client tree holds above the root folder element (synthetic roots).
	 */
	protected long[] getAdditionalPathOIDs(FolderElement element) {
		return new long[0];
	}

	/**
	 * The object ID path from the client root down to the given element, the element included.
	 * The returned list may be extended by the caller.
	 */
	protected List<Long> getPathToParent(@NotNull FolderElement element) {
		LinkedList<Long> path = new LinkedList<>();
		for (FolderElement e = element; e != null; e = (FolderElement) e.getParent()) {
			path.addFirst(e.getObjectID());
		}
		long[] additional = getAdditionalPathOIDs(element);
		for (int i = additional.length - 1; i >= 0; i--) {
			path.addFirst(additional[i]);
		}
		return new ArrayList<>(path);
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new FolderElementDataModelUpdate(dataModelGeneratorParameter);
	}

	@Override
	public void modelChanged(ModelEvent event) {
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
			if (ev.getInsertedChild() instanceof FolderElement && ev.getParent() instanceof FolderElement) {
				addUpdateOperation(FolderElementDataModelUpdate.createInsertChild(getPathToParent((FolderElement) ev.getParent()),
						ev.getInsertedChildIndex(), buildTree((FolderElement) ev.getInsertedChild())), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
			if (ev.getParent() instanceof FolderElement) {
				FolderElement parent = (FolderElement) ev.getParent();
				addUpdateOperation(FolderElementDataModelUpdate.createRemoveChild(parent.getObjectID(), ev.getRemovedChildOID(),
						getPathToParent(parent)), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableEditEvent) {
			Identifiable edited = ((IdentifiableEditEvent) event).getIdentifiable();
			if (edited instanceof FolderElement) {
				FolderElement element = (FolderElement) edited;
				addUpdateOperation(FolderElementDataModelUpdate.createEditChild(element.createTreeDataNode(),
						getPathToParent(element)), event.getEventCallback());
			}
		} else if (event instanceof SortFolderChildrenEvent) {
			SortFolderChildrenEvent ev = (SortFolderChildrenEvent) event;
			addUpdateOperation(FolderElementDataModelUpdate.createSortChildren(getPathToParent(ev.getParent()), ev.getNewChildren()),
					event.getEventCallback());
		}
	}
}
