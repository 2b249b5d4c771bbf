package com.calnolio.identifiable.database.model.folder;

import java.util.Collections;
import java.util.Iterator;

import ln.base_util.Tree;

/**
 * The folder tree below a root, for tree iterators. Raw, so that it serves as a tree of any
 * element type the caller iterates.
 */
@SuppressWarnings("rawtypes")
public class FolderElementIteratorTree<F extends Folder, E extends FolderElement> implements Tree {

	private final FolderElement root;

	public FolderElementIteratorTree(FolderElement root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Iterator getChildren(Object node) {
		return node instanceof Folder ? ((Folder) node).getChildren().iterator() : Collections.emptyIterator();
	}
}
