package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;

/**
 * A chapter's Inhalt, Bearbeiten, text typed after a cross reference: it is text, drawn as what was typed (not as another
 * view of the reference), and the document reads as its text with the reference's; a line break in a paragraph stays.
 */
class HTMLEditorTypedAfterObjectTest {

	@Test
	void textTypedAfterACrossReferenceIsTextAndTheDocumentReadsWithTheReferencesText() throws Exception {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new TextContent("Mehr dazu: "),
				new ObjectContent(new MediaDocumentCrossReference(1, true, 5804, "Kassenbuch", null, null))));
		HTMLEditor editor = new HTMLEditor(context, new SimpleMediaDocumentSource(document), new HTMLEditorConfig());
		editor.setEditable(true);
		HTMLEditorDocument html = editor.getHTMLEditorDocument();
		int after = html.getText(0, html.getLength()).indexOf(':') + 3;
		// the caret after the reference, as a click there puts it, then typed
		editor.getEditorPane().setCaretPosition(after);
		editor.getEditorPane().replaceSelection(" bitte lesen.");
		assertNull(html.getObject(html.getCharacterElement(after + 1)));
		assertEquals("Mehr dazu: Kassenbuch bitte lesen.", editor.createMediaDocument().getText(false));
	}

	@Test
	void aLineBreakInAParagraphStaysInTheDocument() {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new TextContent("Kasse\nBank")));
		HTMLEditor editor = new HTMLEditor(context, new SimpleMediaDocumentSource(document), new HTMLEditorConfig());
		assertEquals("Kasse\nBank", editor.createMediaDocument().getText(true));
	}
}
