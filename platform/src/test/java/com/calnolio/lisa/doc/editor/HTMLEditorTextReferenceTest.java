/*
 * Runs the steps the Textreferenz action takes after its dialog, directly on a read-only embedded
 * editor showing "Siehe ". An anonymous action takes the style ids from the caret and builds a
 * paragraph holding a reference to topic 5805. It then flushes that paragraph after the caret's
 * paragraph. The test rebuilds a media document from the editor's document and expects exactly one
 * object: the text reference with id 1 and target 5805.
 */
package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIText;

/**
 * A chapter's Inhalt › Einfügen › Textreferenz, with the caret in plain text: the steps its action takes after the
 * dialog (the caret's character style, the reference's paragraph put after the caret's) put the reference into the
 * document that Speichern saves.
 */
class HTMLEditorTextReferenceTest {

	@Test
	void aTextReferenceInsertedAtTheCaretInPlainTextIsInTheSavedDocument() {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		HTMLEditor editor = new EmbeddedHTMLEditor(context, new SimpleMediaDocumentSource(MediaDocument.fromString("Siehe ", false)),
				new ReadOnlyHTMLEditorConfig());
		// Offset 6 is just past "Siehe ", the end of the only paragraph, with nothing selected.
		editor.select(6, 6);
		new HTMLEditorAction(editor, UIText.DE("Textreferenz")) {
			@Override
			protected void doExecute(ActionEvent ae) {
				// The paragraph style comes from the last selected paragraph and the character
				// style from the first style at the caret; the reference carries both ids.
				String paragraphStyleID = getSelection().getLastSelectedParagraphElement().getParagraphStyle().getId();
				String characterStyleID = getSelection().getCharacterStyles()[0].getId();
				// The block is filled through the action before the buffer is flushed after the
				// focused paragraph, so the flush carries the new paragraph.
				new ParagraphBlock(new ObjectContent(new MediaDocumentTextReference(getDocument().nextObjectID(), 5805,
						characterStyleID, paragraphStyleID))).fill(this);
				getDocument().flushBufferAfter(getSelection().getFocusedParagraphElement(), getBuffer());
			}
		}.actionPerformed(null);
		List<MediaDocumentObject> objects = new ArrayList<>();
		// Collects every embedded object of the document as it would be saved.
		editor.getHTMLEditorDocument().createMediaDocument(false).fillWithMediaDocumentObjects(objects);
		// The expected string needs nextObjectID to have given 1 in a document that held no
		// objects yet.
		assertEquals("[TextReference[1, 5805]]", objects.toString());
	}
}
