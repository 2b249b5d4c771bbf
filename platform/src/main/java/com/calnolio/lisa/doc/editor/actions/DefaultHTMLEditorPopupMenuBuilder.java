package com.calnolio.lisa.doc.editor.actions;

import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.useraction.UserActionList;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the context menu of an {@link HTMLEditor}: the actions on the selection, and where the
 * editor is editable a submenu of objects to insert. Subclasses add their own.
 */
public class DefaultHTMLEditorPopupMenuBuilder {

	/** All actions of the menu for the editor's current selection. */
	@NotNull
	public UserActionList createUserActions(@NotNull HTMLEditor htmlEditor) {
		boolean editable = htmlEditor.isEditable();
		UserActionList list = new UserActionList();
		list.addAll(createEditUserActions(htmlEditor, editable));
		if (editable) {
			UserActionList insert = createNewMediaDocumentObjectUserActions(htmlEditor);
			if (!insert.isEmpty()) {
				UserActionList submenu = new UserActionList(UIText.DE("Einf\u00fcgen"));
				submenu.addAll(insert);
				list.addSeparator();
				list.addChildren(submenu);
			}
		}
		return list;
	}

	/** The actions that insert new objects (links, targets ...). */
	@NotNull
	protected UserActionList createNewMediaDocumentObjectUserActions(@NotNull HTMLEditor htmlEditor) {
		UserActionList list = new UserActionList();
		list.add(new EditorActions.NewHyperlinkAction(htmlEditor));
		list.add(new EditorActions.NewHyperlinkTargetAction(htmlEditor));
		return list;
	}

	/** Cut, copy and paste; only copy where the editor isn't editable. */
	@NotNull
	protected UserActionList createEditUserActions(@NotNull HTMLEditor htmlEditor, boolean editable) {
		UserActionList list = new UserActionList();
		if (editable) {
			list.add(new EditorActions.CutAction(htmlEditor));
		}
		list.add(new EditorActions.CopyAction(htmlEditor));
		if (editable) {
			list.add(new EditorActions.PasteAction(htmlEditor, this));
		}
		return list;
	}

	/** Whether a pasted object may stay in the editor's document; every object may by default. */
	protected boolean isMediaDocumentObjectPastable(@NotNull HTMLEditor htmlEditor, @NotNull MediaDocumentObject mediaDocumentObject) {
		return true;
	}
}
