/*
 * Keeps a folder's parent and its ordered children in step and makes each change undoable.
 * setParent leaves the old parent through its removeChild, sets the field, then joins the new
 * parent through its addChild. addChild, removeChild and sort change the list, register an undo
 * that puts the old state back, and schedule an event for views. Undos are only registered inside
 * a write transaction. The _ln_ methods expose the parent and the children as two fields numbered
 * after the superclass's fields.
 */
package com.calnolio.identifiable.database.model.folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.notification.SortFolderChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

/**
 * A persistent folder: an identifiable that lies in a parent folder and holds child elements in an
 * order. Changes of the parent and of the children are undone on rollback.
 */
public abstract class AbstractIdentifiableFolder extends DefaultIdentifiable implements Folder {

	/**
	 * Offsets count from the superclass's field count: with n fields there, index n is the parent
	 * and n + 1 the children.
	 */
	private static final int PARENT_OFFSET = 0;
	private static final int CHILDREN_OFFSET = 1;
	private static final int OWN_FIELD_COUNT = 2;

	private Folder parent;

	private ArrayList<FolderElement> children = new ArrayList<>();

	protected AbstractIdentifiableFolder() {
		super();
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		return new FolderTreeDataNode(getObjectID(), getNameData(), getClass().getName(), false,
				IdentifiableUtil.getURIPath(this));
	}

	protected AbstractIdentifiableFolder(long objectID, NameData name) {
		super(objectID, name);
	}

	/** Reads the object id, the name and the domain id of the element. */
	protected AbstractIdentifiableFolder(LNElement element) {
		super(element);
	}

	protected AbstractIdentifiableFolder(LogConstructorElement element) {
		super(element);
	}

	protected AbstractIdentifiableFolder(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public Folder getParent() {
		return parent;
	}

	@Override
	public void setParent(Folder newParent) {
		Folder oldParent = parent;
		// Setting the same parent again returns before any remove, add, undo or event.
		if (oldParent == newParent) {
			return;
		}
		if (oldParent != null) {
			oldParent.removeChild(this);
		}
		parent = newParent;
		// This undo restores only the field; the old and new folders register their own undos for
		// their child lists in removeChild and addChild.
		addUndo(() -> parent = oldParent);
		if (newParent != null) {
			newParent.addChild(this);
		}
	}

	@Override
	@NotNull
	public List<FolderElement> getChildren() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public void addChild(FolderElement child) {
		// An element already in the list is not added twice, and then no undo or insert event is
		// recorded.
		if (children.contains(child)) {
			return;
		}
		children.add(child);
		// The child was appended, so its index is the last one, which the insert event reports.
		int index = children.size() - 1;
		addUndo(() -> children.remove(child));
		scheduleModelInsertEvent(child, index);
	}

	@Override
	public void removeChild(FolderElement child) {
		// A child not in the list gives -1 and is ignored.
		int index = children.indexOf(child);
		if (index < 0) {
			return;
		}
		children.remove(index);
		// The undo reinserts the child at its recorded index, so a rollback restores the old order
		// and not just membership.
		addUndo(() -> children.add(index, child));
		scheduleModelRemoveEvent(child, index);
	}

	/**
	 * Orders the children as in the given list; children missing from it keep their order after it. Views are told
	 * of the new order.
	 */
	public void sort(@NotNull List<? extends FolderElement> sortedChildren) {
		// Example: children [a, b, c] and sortedChildren [c, x, c] give [c, a, b]; x is skipped
		// because it is no child, the second c because it is already placed.
		List<FolderElement> before = new ArrayList<>(children);
		List<FolderElement> after = new ArrayList<>();
		for (FolderElement child : sortedChildren) {
			if (before.contains(child) && !after.contains(child)) {
				after.add(child);
			}
		}
		for (FolderElement child : before) {
			if (!after.contains(child)) {
				after.add(child);
			}
		}
		// An unchanged order records no undo and sends no sort event.
		if (after.equals(before)) {
			return;
		}
		children.clear();
		children.addAll(after);
		// The undo refills the same list object with the saved copy of the old order.
		addUndo(() -> {
			children.clear();
			children.addAll(before);
		});
		NotificationHandler.current().schedule(new SortFolderChildrenEvent(getNotificationKey(), this));
	}

	private static void addUndo(Runnable undo) {
		// Outside a write transaction the change stays but nothing restores it.
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(undo::run);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object _ln_getFieldValue(int i) {
		// Example: with 5 superclass fields, i = 6 gives own = 1, the children; i = 3 gives -2 and
		// goes to the superclass.
		int own = i - super._ln_getFieldCount();
		switch (own) {
			case PARENT_OFFSET:
				return parent;
			case CHILDREN_OFFSET:
				return children;
			default:
				return super._ln_getFieldValue(i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		int own = i - super._ln_getFieldCount();
		switch (own) {
			case PARENT_OFFSET:
				parent = (Folder) o;
				break;
			case CHILDREN_OFFSET:
				// A null from storage becomes an empty list, so children is never null.
				children = o == null ? new ArrayList<>() : (ArrayList<FolderElement>) o;
				break;
			default:
				super._ln_setFieldValue(i, o);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		switch (own) {
			case PARENT_OFFSET:
				return "parent";
			case CHILDREN_OFFSET:
				return "children";
			default:
				return super._ln_getFieldName(i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		int own = i - super._ln_getFieldCount();
		// The parent and the children are never reported as swapped; other indices are left to the
		// superclass.
		if (own == PARENT_OFFSET || own == CHILDREN_OFFSET) {
			return false;
		}
		return super._ln_isSwappedField(i);
	}
}
