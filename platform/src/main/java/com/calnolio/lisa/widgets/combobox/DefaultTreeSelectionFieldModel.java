/*
 * Flattens one of several trees into the list a combo box shows, and keeps which path is chosen.
 * Trees are added as entries; the tree at the current model index is walked depth first into the
 * item list again when it is added, when the index changes, on activation and on tree events. The
 * choice lives in a field or in one selection model, which holds either the node or the path.
 * Changes to it, whether set here or reported by an active delegate, go to list data listeners,
 * selection listeners and the property change facade. Trees and the delegate are activated and
 * listened to only between activate and deactivate.
 */
package com.calnolio.lisa.widgets.combobox;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractListModel;
import javax.swing.tree.TreePath;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelListener;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * One or more trees to choose a node from, shown one at a time (the current model index) as a
 * list of all their nodes. The chosen path is kept here, or in a selection model it is delegated
 * to: as the node itself (object delegate) or as the path (tree path delegate).
 */
public class DefaultTreeSelectionFieldModel extends AbstractListModel<TreeSelectionFieldTreePath>
		implements TreeSelectionFieldModel, LNComboBoxModel<TreeSelectionFieldTreePath>, FlatModel {

	private final java.beans.PropertyChangeSupport propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
	private final com.calnolio.lisa.beans.PropertyChangeFacade propertyChangeFacade =
			new com.calnolio.lisa.beans.PropertyChangeFacade(propertyChangeSupport);

	/** One of the trees. */
	public static final class Entry {
		/**
		 * getModel returns this ID as the tree model when it is itself an LNTreeTableModel; the
		 * one-tree constructor without an ID passes the tree as its own ID.
		 */
		final Object modelID;
		final TreeSelectionValidator validator;
		final LNTreeTableModel model;
		final LNTreeTableFormatModel formatModel;
		final LNTreeTableControlModel controlModel;
		final Data<?> title;
		final Symbol symbol;
		final Data<?> toolTip;
		final boolean rootVisible;

		Entry(Object modelID, TreeSelectionValidator validator, LNTreeTableModel model, LNTreeTableFormatModel formatModel,
				LNTreeTableControlModel controlModel, Data<?> title, Symbol symbol, Data<?> toolTip, boolean rootVisible) {
			this.modelID = modelID;
			this.validator = validator;
			this.model = model;
			this.formatModel = formatModel;
			this.controlModel = controlModel;
			// A missing title, symbol or tool tip becomes the NIL value, so these three getters
			// never return null; the other parts are kept as given.
			this.title = title == null ? Text.NIL : title;
			this.symbol = symbol == null ? Symbol.NIL : symbol;
			this.toolTip = toolTip == null ? Text.NIL : toolTip;
			this.rootVisible = rootVisible;
		}

		public Object getModelID() {
			return modelID;
		}

		public LNTreeTableFormatModel getFormatModel() {
			return formatModel;
		}

		public LNTreeTableControlModel getControlModel() {
			return controlModel;
		}

		public Data<?> getTitle() {
			return title;
		}

		public Symbol getSymbol() {
			return symbol;
		}

		public Data<?> getToolTip() {
			return toolTip;
		}
	}

	/**
	 * Trees in the order they were added; an entry's position is the model index stored in its
	 * paths.
	 */
	private final List<Entry> entries = new ArrayList<>();
	/**
	 * Copy-on-write, so a listener may add or remove listeners while a selection change is being
	 * delivered.
	 */
	private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
	/**
	 * Flattened paths of the tree at modelIndex, rebuilt as a whole by rebuildItems; getSize and
	 * getElementAt read this list.
	 */
	private final List<TreeSelectionFieldTreePath> items = new ArrayList<>();
	private final LNTreeTableModelListener treeListener = this::treeChanged;
	/**
	 * Reports a change inside the active delegate: the old value, node or path, is turned into a
	 * path, and the new value is read back through getSelection.
	 */
	private final PropertyChangeListener delegateListener = e -> fireSelectionChanged(toPath(e.getOldValue()), getSelection());
	/**
	 * Read only while no delegate is set; EMPTY rather than null stands for no choice.
	 */
	private TreeSelectionFieldTreePath selection = TreeSelectionFieldTreePath.EMPTY;
	private TreeSelectionValidator selectionValidator;
	/**
	 * At most one of the two delegates is non-null, because replaceDelegate sets one and clears
	 * the other.
	 */
	private SelectionModel objectDelegate;
	private SelectionModel treePathDelegate;
	/**
	 * Index into entries of the listed tree; it is 0 also when there are no trees.
	 */
	private int modelIndex;
	private boolean active;

	public DefaultTreeSelectionFieldModel() {
	}

	/**
	 * A model with one tree.
	 *
	 * @param rootVisible whether the root can be chosen
	 */
	public DefaultTreeSelectionFieldModel(LNTreeTableModel model, LNTreeTableFormatModel formatModel, LNTreeTableControlModel controlModel,
			boolean rootVisible) {
		// The tree serves as its own model ID, so getModel and getPopupModel both return it.
		add(model, model, formatModel, controlModel, Text.NIL, Symbol.NIL, Text.NIL, rootVisible);
	}

	/**
	 * A model with one tree, known by the model ID.
	 *
	 * @param rootVisible whether the root can be chosen
	 */
	public DefaultTreeSelectionFieldModel(Object modelID, LNTreeTableModel model, LNTreeTableFormatModel formatModel,
			LNTreeTableControlModel controlModel, boolean rootVisible) {
		add(modelID, model, formatModel, controlModel, Text.NIL, Symbol.NIL, Text.NIL, rootVisible);
	}

	/**
	 * A model with one tree, known by the model ID, whose nodes are listed (e.g. for searching)
	 * by the given flat model.
	 */
	public DefaultTreeSelectionFieldModel(Object modelID, @org.jetbrains.annotations.Nullable FlatModel flatModel, LNTreeTableModel model,
			LNTreeTableFormatModel formatModel, LNTreeTableControlModel controlModel, boolean rootVisible) {
		add(modelID, model, formatModel, controlModel, Text.NIL, Symbol.NIL, Text.NIL, rootVisible);
		if (flatModel != null) {
			// Field initialisers, including flatModels declared below, run before this body, so
			// the map exists here; the flat model is registered for the first tree, index 0.
			flatModels.put(0, flatModel);
		}
	}

	/** Flat models given for trees (by index); the others are listed from the tree. */
	private final java.util.Map<Integer, FlatModel> flatModels = new java.util.HashMap<>();

	/** Whether the model follows its trees (between activate and deactivate). */
	public boolean isActivated() {
		return active;
	}

	/** The nodes of the tree with the index as a list: the flat model given for it, else all its paths (the root if visible). */
	@org.jetbrains.annotations.NotNull
	public FlatModel getFlatModel(int index) {
		// A flat model given for the index wins; otherwise a snapshot of the tree is taken now,
		// and it does not follow later tree changes.
		FlatModel given = flatModels.get(index);
		if (given != null) {
			return given;
		}
		java.util.List<TreeSelectionFieldTreePath> paths = new java.util.ArrayList<>();
		// An index without a tree, or a tree without a root, yields an empty list instead of an
		// exception.
		if (index >= 0 && index < entries.size() && entries.get(index).model.getRoot() != null) {
			Entry entry = entries.get(index);
			TreePath rootPath = new TreePath(entry.model.getRoot());
			if (isRootVisible(index)) {
				paths.add(new TreeSelectionFieldTreePath(index, rootPath));
			}
			collectPaths(entry.model, rootPath, index, paths);
		}
		// The listed paths are fixed to this index, so setModelIndex has nothing to change.
		return new FlatModel() {
			@Override
			public void setModelIndex(int ignored) {
			}

			@Override
			public int getSize() {
				return paths.size();
			}

			@Override
			public TreeSelectionFieldTreePath getElementAt(int i) {
				return paths.get(i);
			}
		};
	}

	/**
	 * Depth first, each child before its own children: for a root R with children A (which has
	 * child A1) and B, the order is A, A1, B.
	 */
	private static void collectPaths(LNTreeTableModel model, TreePath parentPath, int index, java.util.List<TreeSelectionFieldTreePath> paths) {
		Object parent = parentPath.getLastPathComponent();
		if (model.isLeaf(parent)) {
			return;
		}
		for (int i = 0; i < model.getChildCount(parent); i++) {
			TreePath childPath = parentPath.pathByAddingChild(model.getChild(parent, i));
			paths.add(new TreeSelectionFieldTreePath(index, childPath));
			collectPaths(model, childPath, index, paths);
		}
	}

	public void add(Object modelID, LNTreeTableModel model, LNTreeTableFormatModel formatModel, LNTreeTableControlModel controlModel,
			Data<?> title, Symbol symbol) {
		add(modelID, null, model, formatModel, controlModel, title, symbol, Text.NIL, true);
	}

	public void add(Object modelID, LNTreeTableModel model, LNTreeTableFormatModel formatModel, LNTreeTableControlModel controlModel,
			Data<?> title, Symbol symbol, Data<?> toolTip, boolean rootVisible) {
		add(modelID, null, model, formatModel, controlModel, title, symbol, toolTip, rootVisible);
	}

	/**
	 * @param validator checks selections in this tree besides the field's validator; may be null
	 */
	public void add(Object modelID, TreeSelectionValidator validator, LNTreeTableModel model, LNTreeTableFormatModel formatModel,
			LNTreeTableControlModel controlModel, Data<?> title, Symbol symbol, Data<?> toolTip, boolean rootVisible) {
		entries.add(new Entry(modelID, validator, model, formatModel, controlModel, title, symbol, toolTip, rootVisible));
		// A tree added while active is attached and activated right away, as activate would have
		// done.
		if (active) {
			model.addTreeTableModelListener(treeListener);
			model.activate();
		}
		// The list is rebuilt only when the new tree is the listed one, e.g. the first tree added
		// while modelIndex is 0; trees added later leave the list alone.
		if (entries.size() - 1 == modelIndex) {
			rebuildItems();
		}
	}

	/** Removes the tree added last; nothing happens without trees. */
	public void removeLastEntry() {
		if (entries.isEmpty()) {
			return;
		}
		Entry removed = entries.remove(entries.size() - 1);
		// After the removal, the size equals the removed index, so this drops that tree's flat
		// model: with three trees it removes key 2.
		flatModels.remove(entries.size());
		if (active) {
			removed.model.removeTreeTableModelListener(treeListener);
			removed.model.deactivate();
		}
		// Keeps the index on an existing tree: from 2 with two trees left it goes to 1, and with
		// none left it goes to 0.
		if (modelIndex >= entries.size()) {
			modelIndex = Math.max(0, entries.size() - 1);
		}
		rebuildItems();
	}

	public List<Entry> getEntries() {
		// A read-only view over the live list, so later adds and removals show through it.
		return java.util.Collections.unmodifiableList(entries);
	}

	@Override
	public int getModelCount() {
		return entries.size();
	}

	/** The tree given first where it is one (e.g. the model a sorted one shown in the popup wraps), else the one shown. */
	@Override
	public LNTreeTableModel getModel(int index) {
		Entry entry = entries.get(index);
		return entry.modelID instanceof LNTreeTableModel ? (LNTreeTableModel) entry.modelID : entry.model;
	}

	@Override
	public LNTreeTableModel getPopupModel(int index) {
		return entries.get(index).model;
	}

	public void setSelectionValidator(TreeSelectionValidator selectionValidator) {
		this.selectionValidator = selectionValidator;
	}

	public TreeSelectionValidator getSelectionValidator() {
		return selectionValidator;
	}

	/** The chosen node is kept in the selection model. */
	public void setObjectSelectionDelegate(SelectionModel delegate) {
		replaceDelegate(delegate, true);
	}

	/** The chosen node is kept in the panel model under the key. */
	public void setObjectSelectionDelegate(PanelModel panelModel, String key) {
		replaceDelegate(new PanelSelectionModel(panelModel, key), true);
	}

	/** The chosen path is kept in the selection model. */
	public void setTreePathSelectionDelegate(SelectionModel delegate) {
		replaceDelegate(delegate, false);
	}

	private void replaceDelegate(SelectionModel delegate, boolean objects) {
		// Only one delegate is attached at a time, so the old one is whichever is set; it was
		// attached only while active, so it is detached only then.
		SelectionModel old = objectDelegate != null ? objectDelegate : treePathDelegate;
		if (old != null && active) {
			old.removeSelectionModelListener(delegateListener);
			old.deactivate();
		}
		objectDelegate = objects ? delegate : null;
		treePathDelegate = objects ? null : delegate;
		if (delegate != null && active) {
			delegate.activate();
			delegate.addSelectionModelListener(delegateListener);
		}
		// Only list listeners are told; no selection event is fired, though the choice now read
		// through getSelection may differ.
		fireContentsChanged(this, -1, -1);
	}

	private TreeSelectionFieldTreePath toPath(Object value) {
		// Paths pass through unchanged and null means no choice; any other value is treated as a
		// node and searched for in all trees.
		if (value instanceof TreeSelectionFieldTreePath) {
			return (TreeSelectionFieldTreePath) value;
		}
		return value == null ? TreeSelectionFieldTreePath.EMPTY : toTreePath(value);
	}

	@Override
	public TreeSelectionFieldTreePath getSelection() {
		if (objectDelegate != null) {
			// The object delegate holds the node, so each read searches the trees for it; a node
			// found in no tree reads as EMPTY.
			return toPath(objectDelegate.getSelection());
		}
		if (treePathDelegate != null) {
			return toPath(treePathDelegate.getSelection());
		}
		return selection;
	}

	@Override
	public void setSelection(TreeSelectionFieldTreePath path) {
		// Null is stored as EMPTY, and setting the current choice again does nothing and fires
		// nothing.
		TreeSelectionFieldTreePath newPath = path == null ? TreeSelectionFieldTreePath.EMPTY : path;
		TreeSelectionFieldTreePath old = getSelection();
		if (Objects.equals(old, newPath)) {
			return;
		}
		if (objectDelegate != null) {
			// The object delegate gets only the last node of the path, or null for EMPTY.
			objectDelegate.setSelection(toObject(newPath));
		} else if (treePathDelegate != null) {
			treePathDelegate.setSelection(newPath);
		} else {
			selection = newPath;
		}
		// This reads as (no delegate) or (not active). An active delegate is listened to and fires
		// through delegateListener itself, so firing here as well would report the change twice.
		// An inactive delegate is not listened to, so the change is fired here.
		if (objectDelegate == null && treePathDelegate == null || !active) {
			fireSelectionChanged(old, newPath);
		}
	}

	private void fireSelectionChanged(TreeSelectionFieldTreePath old, TreeSelectionFieldTreePath newPath) {
		// List data listeners are told first, then selection listeners, then property listeners
		// with the old and new path.
		fireContentsChanged(this, -1, -1);
		for (SelectionListener listener : selectionListeners) {
			listener.selectionChanged(old, newPath);
		}
		// PropertyChangeSupport drops the event when old and new are equal and non-null, as when a
		// delegate change maps to the same path.
		propertyChangeSupport.firePropertyChange(LNComboBoxModel.SELECTION_CHANGED, old, newPath);
	}

	/** Tells its listeners of each change of the choice as the property {@link LNComboBoxModel#SELECTION_CHANGED} (old and new path). */
	@org.jetbrains.annotations.NotNull
	public com.calnolio.lisa.beans.PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	@Override
	public void checkSelection(TreeSelectionFieldTreePath path) throws SelectionException {
		// The tree's own validator runs only for a non-empty path whose model index names an
		// existing tree, and it runs before the field's validator; a SelectionException from
		// either ends the check.
		if (path != null && !path.isEmpty() && path.getModelIndex() >= 0 && path.getModelIndex() < entries.size()) {
			TreeSelectionValidator entryValidator = entries.get(path.getModelIndex()).validator;
			if (entryValidator != null) {
				entryValidator.checkSelection(path);
			}
		}
		if (selectionValidator != null) {
			// The field's validator sees every path, with null passed as EMPTY.
			selectionValidator.checkSelection(path == null ? TreeSelectionFieldTreePath.EMPTY : path);
		}
	}

	@Override
	public Object toObject(TreeSelectionFieldTreePath path) {
		// The node is the last component of the path; EMPTY and null give null.
		return path == null || path.isEmpty() ? null : path.getTreePath().getLastPathComponent();
	}

	@Override
	public TreeSelectionFieldTreePath toTreePath(Object node) {
		if (node == null) {
			return TreeSelectionFieldTreePath.EMPTY;
		}
		// Trees are searched in the order they were added and the first match wins, so a node
		// equal to one in an earlier tree is reported in that tree.
		for (int i = 0; i < entries.size(); i++) {
			LNTreeTableModel model = entries.get(i).model;
			// A tree without a root is skipped.
			TreePath found = model.getRoot() == null ? null : find(model, new TreePath(model.getRoot()), node);
			if (found != null) {
				return new TreeSelectionFieldTreePath(i, found);
			}
		}
		return TreeSelectionFieldTreePath.EMPTY;
	}

	private static TreePath find(LNTreeTableModel model, TreePath path, Object node) {
		Object current = path.getLastPathComponent();
		// Nodes are matched by equals, depth first, each node before its children.
		if (current.equals(node)) {
			return path;
		}
		if (model.isLeaf(current)) {
			return null;
		}
		for (int i = 0; i < model.getChildCount(current); i++) {
			TreePath found = find(model, path.pathByAddingChild(model.getChild(current, i)), node);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	@Override
	public void activate() {
		// Calling activate a second time attaches nothing twice.
		if (active) {
			return;
		}
		active = true;
		for (Entry entry : entries) {
			entry.model.addTreeTableModelListener(treeListener);
			entry.model.activate();
		}
		SelectionModel delegate = objectDelegate != null ? objectDelegate : treePathDelegate;
		if (delegate != null) {
			delegate.activate();
			delegate.addSelectionModelListener(delegateListener);
		}
		// The list is rebuilt because the trees were not followed while inactive.
		rebuildItems();
	}

	@Override
	public void deactivate() {
		if (!active) {
			return;
		}
		active = false;
		for (Entry entry : entries) {
			entry.model.removeTreeTableModelListener(treeListener);
			entry.model.deactivate();
		}
		// The item list is kept as it was; it is rebuilt on the next activate.
		SelectionModel delegate = objectDelegate != null ? objectDelegate : treePathDelegate;
		if (delegate != null) {
			delegate.removeSelectionModelListener(delegateListener);
			delegate.deactivate();
		}
	}

	public boolean isActive() {
		return active;
	}

	private void treeChanged(LNTreeTableModelEvent event) {
		// Every tree event except a column width change rebuilds the whole list.
		if (event.getType() != LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED) {
			rebuildItems();
		}
	}

	/** Whether the root of the tree with the index is listed; as given when it was added. */
	public boolean isRootVisible(int index) {
		return entries.get(index).rootVisible;
	}

	/** Lists the nodes of the current tree, depth first (none while it has no root, e.g. not loaded yet). */
	private void rebuildItems() {
		items.clear();
		// Without a tree at the index, or before that tree has a root, the list stays empty.
		if (modelIndex < entries.size() && entries.get(modelIndex).model.getRoot() != null) {
			Entry entry = entries.get(modelIndex);
			TreePath rootPath = new TreePath(entry.model.getRoot());
			if (isRootVisible(modelIndex)) {
				items.add(new TreeSelectionFieldTreePath(modelIndex, rootPath));
			}
			addChildren(entry.model, rootPath);
		}
		// The range runs from 0 to the last index, and is 0 to 0 when the list is empty.
		fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
	}

	private void addChildren(LNTreeTableModel model, TreePath parentPath) {
		Object parent = parentPath.getLastPathComponent();
		if (model.isLeaf(parent)) {
			return;
		}
		for (int i = 0; i < model.getChildCount(parent); i++) {
			TreePath childPath = parentPath.pathByAddingChild(model.getChild(parent, i));
			// Paths carry modelIndex, the tree being listed, while collectPaths takes the index as
			// an argument.
			items.add(new TreeSelectionFieldTreePath(modelIndex, childPath));
			addChildren(model, childPath);
		}
	}

	/** Which tree is listed. */
	@Override
	public void setModelIndex(int index) {
		// Index 0 is allowed even with no trees; with three trees, 0, 1 and 2 pass and 3 throws.
		if (index < 0 || index >= Math.max(1, entries.size())) {
			throw new IndexOutOfBoundsException("model index " + index + " of " + entries.size());
		}
		modelIndex = index;
		rebuildItems();
	}

	public int getModelIndex() {
		return modelIndex;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public TreeSelectionFieldTreePath getElementAt(int index) {
		// An index outside the list throws, as List.get does.
		return items.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		// Anything but a path goes through toPath, so a node is searched for in all trees and null
		// clears the choice.
		setSelection(item instanceof TreeSelectionFieldTreePath ? (TreeSelectionFieldTreePath) item : toPath(item));
	}

	@Override
	public Object getSelectedItem() {
		TreeSelectionFieldTreePath path = getSelection();
		// No choice is reported to the combo box as null, not as EMPTY.
		return path.isEmpty() ? null : path;
	}
}
