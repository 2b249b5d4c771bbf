package com.calnolio.lisa.applicationframe.section.explorer;

import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * The tree model an {@link Explorer} shows. It learns when its section is selected and deselected, so it follows its
 * data only while shown.
 */
public interface ExplorerViewModel extends LNTreeTableModel {

	/** The section of the explorer became the shown one. */
	void sectionSelected();

	/** The section of the explorer is no longer shown. */
	void sectionDeselected();

	/** Reads the shown data anew; a model that follows its data by itself has nothing to do. */
	default void refresh() {
		// the model is kept up to date by the changes it listens to
	}

	/** Whether the children of the parent are to be sorted by a sorting wrapper. */
	default boolean sortChildren(Object parent) {
		return true;
	}

	/** Stores what the model keeps of the user's view (beyond the explorer's own settings). */
	default void storeViewConfigurationProperties(Map properties) {
		// the model keeps nothing of its own
	}

	/** Takes over what {@link #storeViewConfigurationProperties(Map)} stored. */
	default void loadViewConfigurationProperties(Map properties) {
		// the model keeps nothing of its own
	}

	/** The path from the root to the node, by the model's parents. */
	@NotNull
	default TreePath getPath(Object node) {
		List<Object> path = new ArrayList<>();
		for (Object n = node; n != null; n = getParent(n)) {
			path.add(0, n);
		}
		return new TreePath(path.toArray());
	}

	/** The path to the parent of the root shown (for going up a folder); null when there is none. */
	default TreePath getRootParentPath() {
		return null;
	}

	/** The path to the last element shown; null when there is none. */
	default TreePath getPathToLastElement() {
		return null;
	}
}
