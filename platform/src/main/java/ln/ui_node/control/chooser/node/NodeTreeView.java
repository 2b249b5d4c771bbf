/*
 * Adapts a NodeTreeSource to a JTree through an inner TreeModel that asks the source for root,
 * children and expandability on each call, so the tree reads live data. User selections pass the
 * source's validation before reaching the chosen-value property, and invalid ones are reverted to
 * the current choice. Root changes and changes of any children list the model has fetched schedule
 * one coalesced refresh on the event thread, which restores expansion and selection after a
 * structure change.
 */
package ln.ui_node.control.chooser.node;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import com.calnolio.binding.collection.list.R_ObservableList;
import com.calnolio.binding.collection.list.W_ObservableList;

import ln.base_binding.object.SimpleObject;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_node.control.selection.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Swing tree over a node tree source, bound to a chosen-value property: choosing a valid node in
 * the tree sets the property, setting the property selects the node. Changes of the root or of the
 * observable children lists rebuild the tree, keeping expanded nodes and the choice.
 */
public class NodeTreeView<T> extends JPanel {

	private final NodeTreeSource<T> source;
	private final SimpleObject<TreePath<T>> chosenValue;
	private final JTree tree;
	private final Model model = new Model();
	/**
	 * Identity set of children lists already given a change listener, so each list is hooked once
	 * however often the model fetches it, and equal but distinct lists are each hooked.
	 */
	private final Set<Object> observedLists = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean updating;
	/**
	 * Read and written under this object's monitor, since change events may arrive off the event
	 * thread.
	 */
	private boolean refreshPending;

	/**
	 * @param icons the icon of a node (null for none); null where the tree shows no icons
	 */
	public NodeTreeView(@NotNull NodeTreeSource<T> source, @NotNull SimpleObject<TreePath<T>> chosenValue,
			@Nullable Function<T, Icon> icons) {
		super(new BorderLayout());
		this.source = source;
		this.chosenValue = chosenValue;
		tree = new JTree(model);
		tree.setRootVisible(source.showRoot());
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new Renderer(icons));
		// Tooltips set by the renderer only show for registered components.
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.expandPath(new javax.swing.tree.TreePath(model.getRoot()));
		add(new JScrollPane(tree), BorderLayout.CENTER);

		tree.addTreeSelectionListener(e -> {
			// Ignores events caused by showChosenValue and refresh, which select paths themselves.
			if (updating) {
				return;
			}
			javax.swing.tree.TreePath selected = tree.getSelectionPath();
			TreePath<T> path = selected == null ? null : toPath(selected);
			T element = path == null ? null : path.getElement();
			// A cleared selection (null element) also goes through validation; when it fails, the
			// current choice is selected again.
			if (source.getValidationAccess().isValid(element).isValid()) {
				chosenValue.set(path);
			} else {
				showChosenValue();
			}
		});
		// The property may change on any thread, so the update runs on the event thread.
		chosenValue.addChangeListener((value, oldValue, newValue) -> runOnEDT(this::showChosenValue));
		source.getRoot().addChangeListener((value, oldValue, newValue) -> scheduleRefresh());
		showChosenValue();
	}

	/** The path to the element from the root, or null where the tree doesn't hold it. */
	@Nullable
	public TreePath<T> toTreePath(@NotNull T element) {
		List<T> path = new ArrayList<>();
		// Depth-first search from the current root; path holds the nodes on the way down.
		return find(source.getRoot().get(), element, path) ? new TreePath<>(path) : null;
	}

	private boolean find(T node, T element, List<T> path) {
		path.add(node);
		// The first node in depth-first order that equals element wins. For example, under root R
		// with children A and B, where B has child X, searching X gives [R, B, X].
		if (node.equals(element)) {
			return true;
		}
		// Only expandable nodes are searched into, matching the model's leaves; calling children()
		// here also hooks their lists.
		if (source.getExpandableAccess().isExpandable(node)) {
			for (T child : children(node)) {
				if (find(child, element, path)) {
					return true;
				}
			}
		}
		// Backtracks so that path holds only the ancestors of the next candidate.
		path.remove(path.size() - 1);
		return false;
	}

	@SuppressWarnings("unchecked")
	private TreePath<T> toPath(javax.swing.tree.TreePath swingPath) {
		List<T> nodes = new ArrayList<>();
		for (Object node : swingPath.getPath()) {
			nodes.add((T) node);
		}
		return new TreePath<>(nodes);
	}

	private void showChosenValue() {
		updating = true;
		try {
			TreePath<T> path = chosenValue.get();
			if (path == null) {
				tree.clearSelection();
			} else {
				javax.swing.tree.TreePath swingPath = new javax.swing.tree.TreePath(path.getPath().toArray());
				tree.setSelectionPath(swingPath);
				tree.scrollPathToVisible(swingPath);
			}
		} finally {
			updating = false;
		}
	}

	private R_ObservableList<T> children(T node) {
		R_ObservableList<T> list = source.getChildrenAccess().getChildren(node);
		// Set.add is false for a list already watched, so listeners never stack.
		if (list instanceof W_ObservableList && observedLists.add(list)) {
			((W_ObservableList<T>) list).onAfterChange((l, change, from, to, remove, insert) -> scheduleRefresh());
		}
		return list;
	}

	/** Many changes in a row (a list cleared and refilled) make one rebuild. */
	private void scheduleRefresh() {
		// Once the flag is set, further events return at once until the queued refresh clears it.
		// For example, a list cleared and refilled with ten items queues one refresh.
		synchronized (this) {
			if (refreshPending) {
				return;
			}
			refreshPending = true;
		}
		SwingUtilities.invokeLater(() -> {
			synchronized (this) {
				// Cleared before refresh runs, so a change made during the refresh queues another
				// refresh rather than being lost.
				refreshPending = false;
			}
			refresh();
		});
	}

	private void refresh() {
		javax.swing.tree.TreePath rootPath = new javax.swing.tree.TreePath(model.getRoot());
		List<javax.swing.tree.TreePath> expanded = new ArrayList<>();
		// getExpandedDescendants returns null when the root path isn't expanded.
		Enumeration<javax.swing.tree.TreePath> e = tree.getExpandedDescendants(rootPath);
		while (e != null && e.hasMoreElements()) {
			expanded.add(e.nextElement());
		}
		// The structure change collapses the tree below the root, so the saved expansions are
		// applied again afterwards.
		model.fireStructureChanged();
		for (javax.swing.tree.TreePath path : expanded) {
			tree.expandPath(path);
		}
		tree.expandPath(new javax.swing.tree.TreePath(model.getRoot()));
		showChosenValue();
	}

	private static void runOnEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	private final class Model implements TreeModel {

		private final List<TreeModelListener> listeners = new ArrayList<>();

		@Override
		public Object getRoot() {
			return source.getRoot().get();
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getChild(Object parent, int index) {
			return children((T) parent).get(index);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getChildCount(Object parent) {
			// Leaves report zero children without fetching their list, so they never get a list
			// listener.
			return isLeaf(parent) ? 0 : children((T) parent).size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean isLeaf(Object node) {
			return !source.getExpandableAccess().isExpandable((T) node);
		}

		@Override
		public void valueForPathChanged(javax.swing.tree.TreePath path, Object newValue) {
			// the tree is not edited in place
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return parent == null || child == null ? -1 : children((T) parent).indexOf(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

		void fireStructureChanged() {
			TreeModelEvent event = new TreeModelEvent(this, new Object[] {getRoot()});
			for (TreeModelListener listener : new ArrayList<>(listeners)) {
				listener.treeStructureChanged(event);
			}
		}
	}

	private final class Renderer extends DefaultTreeCellRenderer {

		@Nullable
		private final Function<T, Icon> icons;

		Renderer(@Nullable Function<T, Icon> icons) {
			this.icons = icons;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			T node = (T) value;
			// Renders the display name instead of the node's toString; a null value renders blank.
			String name = value == null ? "" : DisplayDataFormatContextManager.toDisplayString(source.getUINameAccess().getUIName(node).get());
			super.getTreeCellRendererComponent(tree, name, sel, expanded, leaf, row, hasFocus);
			if (value != null) {
				UIText comment = source.getCommentAccess().getUIText(node);
				// A null comment also clears the tooltip left from the previous row, as one
				// renderer instance draws every row.
				setToolTipText(comment == null ? null : DisplayDataFormatContextManager.toDisplayString(comment));
				if (icons != null) {
					setIcon(icons.apply(node));
				}
			}
			return this;
		}
	}
}
