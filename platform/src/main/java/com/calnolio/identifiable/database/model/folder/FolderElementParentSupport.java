package com.calnolio.identifiable.database.model.folder;

import ln.imdb.txn.Transaction;

/**
 * Keeps the parent folder of a folder element and the folder's children in step. The parent is
 * undone on rollback; the folders undo their own child lists.
 */
public class FolderElementParentSupport<P extends Folder, C extends FolderElement> {

	private P parent;

	public P getParent() {
		return parent;
	}

	/** Moves the child from its present folder into the new one (null: out of any folder). */
	@SuppressWarnings("unchecked")
	public void setParent(Folder newFolder, C child) {
		P newParent = (P) newFolder;
		P oldParent = parent;
		if (oldParent == newParent) {
			return;
		}
		if (oldParent != null) {
			oldParent.removeChild(child);
		}
		parent = newParent;
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(() -> parent = oldParent);
		}
		if (newParent != null) {
			newParent.addChild(child);
		}
	}

	/** The place of the child among its parent's children, -1 without a parent. */
	public int getListIndex(C child) {
		return parent == null ? -1 : parent.getChildren().indexOf(child);
	}
}
