package com.calnolio.lisa.widgets.combobox;

import java.util.function.Function;

import com.calnolio.lisa.selection.SelectionException;

/**
 * Decides whether a path may be selected in a tree selection field.
 */
public interface TreeSelectionValidator {

	/**
	 * @throws SelectionException with a message for the user when the path may not be selected
	 */
	void checkSelection(TreeSelectionFieldTreePath path) throws SelectionException;

	/**
	 * A validator made of a check that answers with a response instead of an exception.
	 */
	class TreeSelectionValidatorWithoutException implements TreeSelectionValidator {

		private final Function<TreeSelectionFieldTreePath, TreeSelectionValidatorResponse> check;

		public TreeSelectionValidatorWithoutException(Function<TreeSelectionFieldTreePath, TreeSelectionValidatorResponse> check) {
			this.check = check;
		}

		public TreeSelectionValidatorResponse checkSelectionWithoutException(TreeSelectionFieldTreePath path) {
			return check.apply(path);
		}

		@Override
		public void checkSelection(TreeSelectionFieldTreePath path) throws SelectionException {
			TreeSelectionValidatorResponse response = check.apply(path);
			if (!response.isValid()) {
				throw new SelectionException(response.getMessage());
			}
		}
	}
}
