/*
 * Serves the model's attribute folders and attributes as a tree. createTreeDataModel converts the
 * root folder recursively. modelChanged turns each folder or attribute event into a change, insert
 * or removal under the parent's path, built by walking parent links up to the root.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.attribute.PersistentAttributeFolder;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The model's attribute hierarchy: the root attribute folder with its sub folders and attributes.
 */
public class AttributeDataModelGeneratorImpl extends AbstractTreeMADMG<AttributeDataModel> implements AttributeDataModelGenerator {

	@Override
	protected NotificationKey[] getNotificationKeys() {
		// A new array is built on each call; events of both attribute folders and attributes are
		// followed.
		return new NotificationKey[] {new ClassNotificationKey(PersistentAttributeFolder.class.getName()),
				new ClassNotificationKey(PersistentAttribute.class.getName())};
	}

	@Override
	protected AttributeDataModel createTreeDataModel() {
		return new AttributeDataModel(dataModelGeneratorParameter, createNode(ModelRoot.current().getAttributeModel().getRootFolder()));
	}

	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		if (event instanceof IdentifiableEditEvent) {
			FolderElement edited = (FolderElement) ((IdentifiableEditEvent) event).getIdentifiable();
			// The root folder has no parent and so no index under one; edits to it send nothing.
			if (edited.getParent() != null) {
				// The event's list index is taken as the element's position among its parent's
				// children.
				changeChild(pathTo(edited.getParent()), ((IdentifiableEditEvent) event).getListIndex(), createNode(edited), event.getEventCallback());
			}
		} else if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent insert = (IdentifiableInsertEvent) event;
			// The inserted element and all its descendants are converted, so one insert carries a
			// whole subtree.
			insertChild(pathTo((FolderElement) insert.getParent()), insert.getInsertedChildIndex(),
					createNode((FolderElement) insert.getInsertedChild()), event.getEventCallback());
		} else if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent remove = (IdentifiableRemoveEvent) event;
			// Only the parent and the index are needed; the removed element itself is not read.
			removeChild(pathTo((FolderElement) remove.getParent()), remove.getRemovedChildIndex(), event.getEventCallback());
		}
	}

	/** The object IDs from the root folder down to the element. */
	private static List<Long> pathTo(FolderElement element) {
		LinkedList<Long> path = new LinkedList<>();
		// Each step prepends, so the root comes first. For an attribute 9 in folder 5 under root
		// folder 1, pathTo(folder 5) gives [1, 5].
		for (FolderElement e = element; e != null; e = e.getParent()) {
			path.addFirst(e.getObjectID());
		}
		return path;
	}

	private static TreeDataNode createNode(FolderElement element) {
		// Attributes are leaves that also carry key, type, locale flag and dimensions.
		if (element instanceof PersistentAttribute) {
			PersistentAttribute attribute = (PersistentAttribute) element;
			AttributeNode node = new AttributeNode(attribute.getObjectID(), attribute.getNameData(), PersistentAttribute.class.getName(),
					IdentifiableUtil.getURIPath(attribute), attribute.getKey(), attribute.getType(), attribute.isModelLocale(), attribute.getDimensions());
			node.setSymbol(attribute.getSymbol());
			return node;
		}
		TreeDataNode node = new TreeDataNode(element.getObjectID(), element.getNameData(), element.getClass().getName(),
				IdentifiableUtil.getURIPath(element));
		node.setSymbol(element.getSymbol());
		// Every element that is not an attribute is cast to an attribute folder, and its children
		// are converted depth-first in order. Any other element type fails the cast.
		for (FolderElement child : ((PersistentAttributeFolder) element).getChildren()) {
			node.addChild(createNode(child));
		}
		return node;
	}
}
