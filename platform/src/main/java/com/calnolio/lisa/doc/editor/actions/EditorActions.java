/*
 * Holds the context menu's general actions as nested classes; the outer class cannot be
 * instantiated. Each action passes the editor and a label to HTMLEditorAction and does its work in
 * doExecute. The two link actions prompt with a dialog and insert a new content. Cut, copy and
 * paste delegate to the Swing editor pane, and paste then removes pasted embedded objects that the
 * menu builder refuses.
 */
package com.calnolio.lisa.doc.editor.actions;

import java.awt.event.ActionEvent;

import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditorAction;
import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.HyperlinkTargetContent;
import com.calnolio.lisa.widgets.LNOptionPane;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/** The general actions of an {@link HTMLEditor}'s context menu. */
public final class EditorActions {

	private EditorActions() {
	}

	/** Asks for an address and puts a link to it in the place of the selection (its text). */
	public static class NewHyperlinkAction extends HTMLEditorAction {

		public NewHyperlinkAction(@NotNull HTMLEditor editor) {
			super(editor, UIText.DE("Hyperlink"));
		}

		@Override
		protected void doExecute(ActionEvent ae) {
			String url = LNOptionPane.showInputDialog(editor, UIText.DE("Hyperlink einf\u00fcgen"), UIText.DE("Adresse:"), Text.NIL);
			// A cancelled dialog returns null; a blank address also ends the action without
			// changing the document.
			if (url == null || url.trim().isEmpty()) {
				return;
			}
			String text = editor.getSelectedText();
			// The link shows the selected text, or the trimmed address when nothing is selected.
			// It is filled into this action before the selection is removed and the content is
			// inserted where the selection started.
			new HyperlinkContent(text == null || text.isEmpty() ? url.trim() : text, url.trim()).fill(this);
			removeSelection();
			insertContent(getSelection().getStart());
		}
	}

	/** Asks for a name and puts a hyperlink target of that name at the caret. */
	public static class NewHyperlinkTargetAction extends HTMLEditorAction {

		public NewHyperlinkTargetAction(@NotNull HTMLEditor editor) {
			super(editor, UIText.DE("Hyperlink-Ziel"));
		}

		@Override
		protected void doExecute(ActionEvent ae) {
			String name = LNOptionPane.showInputDialog(editor, UIText.DE("Hyperlink-Ziel einf\u00fcgen"), UIText.DE("Name:"), Text.NIL);
			if (name != null && !name.trim().isEmpty()) {
				new HyperlinkTargetContent(name.trim()).fill(this);
				// Inserted at the caret; unlike the link action, this does not replace any
				// selected text.
				insertContent(getSelection().getDot());
			}
		}
	}

	public static class CutAction extends HTMLEditorAction {

		public CutAction(@NotNull HTMLEditor editor) {
			super(editor, UIText.DE("Ausschneiden"));
		}

		@Override
		protected void doExecute(ActionEvent ae) {
			editor.getEditorPane().cut();
		}
	}

	public static class CopyAction extends HTMLEditorAction {

		public CopyAction(@NotNull HTMLEditor editor) {
			super(editor, UIText.DE("Kopieren"));
		}

		@Override
		protected void doExecute(ActionEvent ae) {
			editor.getEditorPane().copy();
		}
	}

	/** Pastes the clipboard, then takes out the embedded objects the builder refuses here. */
	public static class PasteAction extends HTMLEditorAction {

		private final DefaultHTMLEditorPopupMenuBuilder builder;

		public PasteAction(@NotNull HTMLEditor editor, @NotNull DefaultHTMLEditorPopupMenuBuilder builder) {
			super(editor, UIText.DE("Einf\u00fcgen"));
			this.builder = builder;
		}

		@Override
		protected void doExecute(ActionEvent ae) {
			HTMLEditorDocument document = getDocument();
			int start = getSelection().getStart();
			// The document length without the selected text, which the paste replaces. For
			// example, length 100 and selection 10 to 15 give 95; pasting 8 characters makes the
			// length 103, so end is 10 + 103 - 95 = 18 and the pasted range is 10 to 17.
			int lengthBefore = document.getLength() - (getSelection().getEnd() - start);
			editor.getEditorPane().paste();
			int end = start + document.getLength() - lengthBefore;
			// The loop walks backwards, so removing a character never shifts an offset that is
			// still to be checked.
			for (int offset = end - 1; offset >= start; offset--) {
				MediaDocumentObject object = document.getObject(document.getCharacterElement(offset));
				if (object != null && !builder.isMediaDocumentObjectPastable(editor, object)) {
					try {
						// Removes the one character at this offset whose element carries the
						// refused object.
						document.remove(offset, 1);
					} catch (javax.swing.text.BadLocationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
