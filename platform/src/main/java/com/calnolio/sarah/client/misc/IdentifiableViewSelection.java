package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The selection of a tree whose rows are views of model objects, also those that are no tree
 * nodes.
 */
public class IdentifiableViewSelection extends TreeDataNodeSelection {

	/** Says whether the views on the clipboard may be pasted into the current object. */
	public interface PasteVerifier {

		/** The server class every pasted view must have. */
		String getAllowedClassName();

		boolean isValidPasteTarget();
	}

	public IdentifiableViewSelection(@NotNull LNTreeTableSelection selection) {
		super(selection);
	}

	/** The object of the focused cell, else the first selected object; null if nothing is selected. */
	@Nullable
	public Object getCurrentObject() {
		LNTreeTableCell focused = getLNTreeTableSelection().getFocusedCell();
		if (focused != null && focused.getNode() != null) {
			return focused.getNode();
		}
		Object[] selected = getSelectedObjects();
		return selected.length > 0 ? selected[0] : null;
	}

	/** Whether more than one row is selected, also rows that are no tree nodes. */
	@Override
	public boolean isMultiNodeSelection() {
		return getSelectedObjects().length > 1;
	}

	/** Whether every selected row is a node of the tree (see isNode), no header or placeholder row. */
	public boolean isOnlyNodesSelected() {
		return allSelected(this::isNode);
	}

	@Override
	public boolean isSortActionEnabled() {
		Object current = getCurrentObject();
		return getSelectedObjects().length == 1 && current != null && getChildCount(current) > 1;
	}

	@Override
	public boolean isNewActionEnabled() {
		Object current = getCurrentObject();
		return getSelectedObjects().length <= 1 && current != null && isNewActionable(current);
	}

	@Override
	public boolean isRenameActionEnabled() {
		Object current = getCurrentObject();
		return getSelectedObjects().length <= 1 && current != null && isRenamable(current);
	}

	@Override
	public boolean isDeleteActionEnabled() {
		return allSelected(object -> !isRoot(object) && isDeletable(object));
	}

	@Override
	public boolean isCutActionEnabled() {
		return allSelected(object -> !isRoot(object) && isCuttable(object));
	}

	@Override
	public boolean isCopyActionEnabled() {
		return allSelected(this::isCopyable);
	}

	@Override
	public boolean isCopyAsHyperlinkActionEnabled() {
		return allSelected(this::isCopyableAsHyperlink);
	}

	private boolean allSelected(java.util.function.Predicate<Object> test) {
		Object[] selected = getSelectedObjects();
		if (selected.length == 0) {
			return false;
		}
		for (Object object : selected) {
			if (!test.test(object)) {
				return false;
			}
		}
		return true;
	}

	// The rows may be views that are no tree nodes: these hooks decide for any selected object; by default a tree
	// node is judged as by the tree node hooks, anything else is refused.

	/** Whether the row is a node of the tree; by default a view of a model object. */
	protected boolean isNode(Object object) {
		return object instanceof IdentifiableView;
	}

	protected boolean isNewActionable(Object object) {
		return object instanceof TreeDataNode && isNewActionable((TreeDataNode) object);
	}

	protected boolean isRenamable(Object object) {
		return object instanceof TreeDataNode && isRenamable((TreeDataNode) object);
	}

	protected boolean isDeletable(Object object) {
		return object instanceof TreeDataNode && isDeletable((TreeDataNode) object);
	}

	protected boolean isCuttable(Object object) {
		return object instanceof TreeDataNode && isCuttable((TreeDataNode) object);
	}

	protected boolean isCopyable(Object object) {
		return object instanceof TreeDataNode && isCopyable((TreeDataNode) object);
	}

	protected boolean isCopyableAsHyperlink(Object object) {
		return object instanceof TreeDataNode && isCopyableAsHyperlink((TreeDataNode) object);
	}

	/** Whether the clipboard object (cut or copied, see the mode) may be pasted into the current object. */
	protected boolean isPastable(Object currentObject, Object clipboardObject, byte mode) {
		return false;
	}

	/** Whether every view on the clipboard may be pasted into the current object. */
	@Override
	public boolean isPasteActionEnabled() {
		Object current = getCurrentObject();
		IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
		if (getSelectedObjects().length != 1 || current == null || content == null || content.getArray().length == 0) {
			return false;
		}
		byte mode = content.isCopy() ? PASTE_COPY : PASTE_CUT;
		for (IdentifiableView view : content.getArray()) {
			if (!isPastable(current, view, mode)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the views on the clipboard are of the allowed class and the verifier accepts the target. */
	public boolean isPasteActionEnabled(@NotNull PasteVerifier verifier) {
		IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
		if (content == null || content.getArray().length == 0) {
			return false;
		}
		for (IdentifiableView view : content.getArray()) {
			if (!verifier.getAllowedClassName().equals(view.getDelegateClass())) {
				return false;
			}
		}
		return verifier.isValidPasteTarget();
	}
}
