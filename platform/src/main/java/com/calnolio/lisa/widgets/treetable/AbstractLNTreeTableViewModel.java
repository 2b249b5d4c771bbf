package com.calnolio.lisa.widgets.treetable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * Base of tree table models that are also their own control model: subclasses give the tree and
 * the values; the popup menu comes from a user interaction controller that can be set.
 */
public abstract class AbstractLNTreeTableViewModel implements LNTreeTableModel, LNTreeTableControlModel {

	/** Supplies the popup menu of a tree table. */
	public interface UserInteractionController {
		UserActionList getUserActionList(LNTreeTableContext context);
	}

	/** The root shown; subclasses that change it fire a total reset. */
	protected Object modelRoot;
	private final List<LNTreeTableModelListener> listeners = new CopyOnWriteArrayList<>();
	private UserInteractionController userInteractionController;
	private int activationCount;
	/** Keeps expansion and selection of the table over a total reset; may be null. */
	protected LNExpandedNodesController expandedNodesController;

	protected AbstractLNTreeTableViewModel(Object root) {
		this.modelRoot = root;
	}

	@Override
	public Object getRoot() {
		return modelRoot;
	}

	/** Shows the tree below the node; the listeners hear of a total reset. */
	@Override
	public void setRoot(Object root) {
		modelRoot = root;
		fireTreeTableTotalReset();
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnLabelRowCount() {
		return 0;
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return null;
	}

	@Override
	public int getColumnLabelSpanning(int row, int column) {
		return 1;
	}

	@Override
	public LNTableCellType getCellType(Object node, int column) {
		return LNTableCellType.STRING_CELL_TYPE;
	}

	/**
	 * Stores a value the user entered.
	 *
	 * @return whether the value was taken
	 */
	protected abstract boolean setDataItem(Object node, int column, Object value);

	/** Takes over the values; the listeners hear of it once if any was taken. */
	@Override
	public void setDataItems(TreeDataItem[] items) {
		boolean changed = false;
		for (TreeDataItem item : items) {
			changed |= setDataItem(item.getNode(), item.getColumn(), item.getValue());
		}
		if (changed) {
			fireTreeTableDataChanged();
		}
	}

	/** The path from the root to the node, found through getParent (which the root isn't asked for). */
	public javax.swing.tree.TreePath getPath(Object node) {
		java.util.LinkedList<Object> path = new java.util.LinkedList<>();
		for (Object n = node; n != null; n = n == getRoot() ? null : getParent(n)) {
			path.addFirst(n);
		}
		return new javax.swing.tree.TreePath(path.toArray());
	}

	public void setExpandedNodesController(LNExpandedNodesController expandedNodesController) {
		this.expandedNodesController = expandedNodesController;
	}

	public void setUserInteractionController(UserInteractionController controller) {
		this.userInteractionController = controller;
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		return userInteractionController == null ? new UserActionList() : userInteractionController.getUserActionList(context);
	}

	@Override
	public boolean isSingleClickInteractable(LNTreeTableCell cell) {
		return false;
	}

	@Override
	public void userInteracted(LNTreeTableUserInteractionEvent event) {
	}

	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		return Text.NIL;
	}

	@Override
	public void activate() {
		activationCount++;
	}

	@Override
	public void deactivate() {
		activationCount = Math.max(0, activationCount - 1);
	}

	public boolean isActivated() {
		return activationCount > 0;
	}

	@Override
	public void addTreeTableModelListener(LNTreeTableModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTreeTableModelListener(LNTreeTableModelListener listener) {
		listeners.remove(listener);
	}

	public void fireTreeTableModelEvent(LNTreeTableModelEvent event) {
		for (LNTreeTableModelListener listener : listeners) {
			listener.modelChanged(event);
		}
	}

	/** The tree and all values may have changed. */
	public void fireTreeTableTotalReset() {
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TOTAL_RESET));
	}

	/** Values changed; the tree did not. */
	/** Same as {@link #fireTreeTableDataChanged()}. */
	public void fireTableDataChanged() {
		fireTreeTableDataChanged();
	}

	public void fireTreeTableDataChanged() {
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TREE_TABLE_DATA_CHANGED));
	}

	public void fireTreeTableColumnWidthChanged() {
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
	}

	/** The symbol shown in the cell; none by default. */
	@org.jetbrains.annotations.NotNull
	public ln.base_data.other.Symbol getSymbol(LNTreeTableCell cell) {
		return ln.base_data.other.Symbol.NIL;
	}

	/** How many columns the cell spans; 1 by default. */
	public int getColumnSpanning(int row, int column) {
		return 1;
	}

	/** Shows the parent of the node in the row as the root; nothing by default. */
	public void folderUp(int row) {
	}

	/** Whether a printed page may break after the column. */
	public boolean isBreakableAfterColumn(int column) {
		return true;
	}

	/** Whether a printed page may break after the node's row. */
	public boolean isBreakableAfterRow(Object node) {
		return true;
	}

	/** The user interface language has changed: the texts are shown anew. */
	public void localeChanged() {
		fireTreeTableDataChanged();
	}

	/** The path to the parent of the root shown (for going up a folder); null when there is none. */
	@org.jetbrains.annotations.Nullable
	public javax.swing.tree.TreePath getRootParentPath() {
		return null;
	}

	/** The path to the last element shown; null when there is none. */
	@org.jetbrains.annotations.Nullable
	public javax.swing.tree.TreePath getPathToLastElement() {
		return null;
	}
}
