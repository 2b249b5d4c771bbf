package com.calnolio.lisa.doc.editor;

import com.calnolio.lisa.useraction.UserActionList;

import org.jetbrains.annotations.NotNull;

/** Adds actions to the popup menu of an {@link HTMLEditor}. */
public interface HTMLEditorAdditionalPopupMenuController {

	/** @param selectionResetByPopup whether opening the popup moved the selection to the click */
	@NotNull
	UserActionList getAdditionPopupUserActionList(@NotNull HTMLEditorDocument document, @NotNull HTMLEditorSelection selection,
			boolean selectionResetByPopup);
}
