package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import java.util.function.Consumer;

/**
 * Helper class containing the updated visibility-index position, an operation-specific function to execute when
 * constructing the final visibility-index and the node's visibility before and after the operation.
 */
class HideNodeResult {

	private final Consumer<VisibilityIndex> applier;
	private boolean applied;
	/**
	 * Position in the parent's child list from which sibling visible indices are shifted.
	 */
	final int position;
	// visibility of the node before the operation
	final boolean hidden;
	final boolean visible;

	/**
	 * Creates a new {@link HideNodeResult}.
	 */
	HideNodeResult(boolean hidden, boolean visible, int position, Consumer<VisibilityIndex> applier) {
		this.hidden = hidden;
		this.visible = visible;
		this.position = position;
		this.applier = applier;
	}

	/**
	 * Applies the specific operation to the index.
	 * @param visibilityIndex	The {@link VisibilityIndex}.
	 */
	void apply(VisibilityIndex visibilityIndex) {
		// The flag makes the change run at most once, since buildOperations and
		// addInsertChildOperation may both call apply for one result.
		if (!this.applied) {
			applier.accept(visibilityIndex);
			this.applied = true;
		}
	}
}
