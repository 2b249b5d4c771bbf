package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.util.HierarchyElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks whether a node may be pasted under an element; a refused paste throws (e.g. an
 * IllegalUserActionException with the reason).
 */
public interface PasteValidator {

	void checkCopyPasteValid(@Nullable HierarchyElement current, @NotNull Node newNode);

	void checkCutPasteValid(@Nullable HierarchyElement current, @NotNull Node newNode);
}
