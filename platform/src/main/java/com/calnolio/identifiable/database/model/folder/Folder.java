package com.calnolio.identifiable.database.model.folder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A folder element holding further folder elements in an order.
 */
public interface Folder extends FolderElement {

	@Override
	@NotNull
	List<? extends FolderElement> getChildren();

	/** Appends the child; called when the child's parent is set to this folder. */
	void addChild(FolderElement child);

	/** Removes the child; called when the child leaves this folder. */
	void removeChild(FolderElement child);
}
