package com.calnolio.identifiable.database.model.folder;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

/**
 * An element of a folder tree: it lies in a folder (none for a root).
 */
public interface FolderElement extends Identifiable, SearchElement {

	@Override
	Folder getParent();

	/** Moves this element into the folder. */
	void setParent(Folder parent);

	/**
	 * A copy of this element (with copies of its children), not yet in a folder. Only the elements
	 * that can be copied override this; the others refuse.
	 */
	default FolderElement createCopy() {
		throw new IllegalStateException(getClass().getName() + " can't be copied");
	}

	/** Whether this element is a folder. */
	default boolean isFolder() {
		return this instanceof Folder;
	}

	/** The symbol shown for this element. */
	ln.base_data.other.Symbol getSymbol();

	/** The tree node of this element with the symbol and row format given. */
	default TreeDataNode createTreeDataNode(ln.base_data.other.Symbol symbol, int rowFormatID) {
		TreeDataNode node = createTreeDataNode();
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		return node;
	}
}
