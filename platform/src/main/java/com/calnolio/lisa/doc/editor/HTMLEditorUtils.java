/*
 * Replaces the editor's selection with a new image reference: it takes a fresh object ID from the
 * document, removes the selected text, inserts the reference as object content at the old
 * selection start and puts the caret behind it.
 */
package com.calnolio.lisa.doc.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.BadLocationException;

import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.ObjectContent;

import org.jetbrains.annotations.NotNull;

/** Edits of an {@link HTMLEditor}'s document used by several actions. */
public final class HTMLEditorUtils {

	private HTMLEditorUtils() {
	}

	/** Puts a reference to the image (with its data and parts) in the place of the selection. */
	public static void insertImageReference(@NotNull HTMLEditor editor, long imageOID, @NotNull byte[] imageData, int width, int height,
			@NotNull MediaDocumentImagePart[] imageParts) {
		HTMLEditorDocument document = editor.getHTMLEditorDocument();
		HTMLEditorSelection selection = editor.getSelection();
		// The ID is taken before any edit; nextObjectID returns one more than the highest ID
		// registered so far.
		MediaDocumentImageReference reference = new MediaDocumentImageReference(document.nextObjectID(), imageOID, imageData, width,
				height, Arrays.asList(imageParts));
		try {
			document.remove(selection.getStart(), selection.getEnd() - selection.getStart());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		List<MediaPart> parts = new ArrayList<>();
		parts.add(new ObjectContent(reference));
		// insertContent registers the object and inserts a one-character IMG run, so end is the
		// start plus one.
		int end = document.insertContent(selection.getStart(), parts);
		editor.select(end, end);
	}
}
