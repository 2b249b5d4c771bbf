package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.util.HierarchyElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a node be pasted anywhere its parent accepts it as child (see Node#addChild); a cut node
 * may not go below itself.
 */
public enum DefaultPasteValidator implements PasteValidator {
	INSTANCE;

	@Override
	public void checkCopyPasteValid(@Nullable HierarchyElement current, @NotNull Node newNode) {
	}

	@Override
	public void checkCutPasteValid(@Nullable HierarchyElement current, @NotNull Node newNode) {
		for (HierarchyElement e = current; e instanceof Node; e = ((Node) e).getParent()) {
			if (e == newNode) {
				throw new IllegalArgumentException("a node can't be moved below itself: " + newNode.getNameAsString());
			}
		}
	}
}
