package com.calnolio.identifiable.database.model.folder;

import java.util.List;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import org.jetbrains.annotations.NotNull;

/**
 * A folder element holding further folder elements in an order.
 */
public interface Folder extends FolderElement {

	@Override
	@NotNull
	List<? extends FolderElement> getChildren();

	/** A folder's view is a tree node, to which the views of its children can be added. */
	@Override
	TreeDataNode createIdentifiableView();

	/** Appends the child; called when the child's parent is set to this folder. */
	void addChild(FolderElement child);

	/** Removes the child; called when the child leaves this folder. */
	void removeChild(FolderElement child);
}
