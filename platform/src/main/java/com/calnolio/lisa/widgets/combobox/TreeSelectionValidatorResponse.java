package com.calnolio.lisa.widgets.combobox;

import ln.base_data.Data;

/**
 * The verdict of a selection check: valid, or not with a message for the user.
 */
public final class TreeSelectionValidatorResponse {

	public static final TreeSelectionValidatorResponse OK = new TreeSelectionValidatorResponse(null, null);

	private final Data<?> message;
	private final TreeSelectionFieldTreePath correctedSelection;

	/**
	 * @param message            why the selection is not valid; null for a valid one
	 * @param correctedSelection a selection to take instead; may be null
	 */
	public TreeSelectionValidatorResponse(Data<?> message, TreeSelectionFieldTreePath correctedSelection) {
		this.message = message;
		this.correctedSelection = correctedSelection;
	}

	public boolean isValid() {
		return message == null;
	}

	public Data<?> getMessage() {
		return message;
	}

	public TreeSelectionFieldTreePath getCorrectedSelection() {
		return correctedSelection;
	}
}
