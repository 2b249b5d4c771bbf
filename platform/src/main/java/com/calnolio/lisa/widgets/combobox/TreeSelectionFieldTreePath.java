package com.calnolio.lisa.widgets.combobox;

import java.util.Objects;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

/**
 * A path chosen in a tree selection field, with the index of the model it comes from.
 */
public final class TreeSelectionFieldTreePath {

	/** Nothing selected. */
	public static final TreeSelectionFieldTreePath EMPTY = new TreeSelectionFieldTreePath(-1, null);

	private final int modelIndex;
	private final TreePath treePath;

	public TreeSelectionFieldTreePath(int modelIndex, @Nullable TreePath treePath) {
		this.modelIndex = modelIndex;
		this.treePath = treePath;
	}

	public int getModelIndex() {
		return modelIndex;
	}

	@Nullable
	public TreePath getTreePath() {
		return treePath;
	}

	/** True when nothing is selected (no path). */
	public boolean isEmpty() {
		return treePath == null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TreeSelectionFieldTreePath)) {
			return false;
		}
		TreeSelectionFieldTreePath that = (TreeSelectionFieldTreePath) o;
		return modelIndex == that.modelIndex && Objects.equals(treePath, that.treePath);
	}

	@Override
	public int hashCode() {
		return 31 * modelIndex + Objects.hashCode(treePath);
	}

	@Override
	public String toString() {
		return treePath == null ? "" : String.valueOf(treePath.getLastPathComponent());
	}
}
