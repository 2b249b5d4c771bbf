/*
 * Puts a read-only embedded editor holding one long paragraph into a 450 by 250 scroll pane. It
 * then checks that the editor takes exactly the viewport's width, so the text wraps instead of
 * widening the view.
 */
package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIText;

/** A read-only text in a scroll pane, as the question of "Buchungsregeln übernehmen": it wraps at the pane's width. */
class EmbeddedHTMLEditorInScrollPaneTest {

	@Test
	void aLongParagraphWrapsAtTheScrollPanesWidth() {
		System.setProperty("java.awt.headless", "true");
		// Every call on this context returns null.
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Dieser Assistent konfiguriert die Überleitung auf Basis der Nebenbücher "
				+ "anhand der für diesen Buchungskreis und diese Datenebene festgelegten Buchungsregeln."))));
		EmbeddedHTMLEditor editor = new EmbeddedHTMLEditor(context, new SimpleMediaDocumentSource(document), new ReadOnlyHTMLEditorConfig());
		JScrollPane pane = new JScrollPane(editor);
		pane.setSize(450, 250);
		// The pane is laid out first because its layout gives the viewport its size; the
		// viewport's layout then sizes the editor.
		pane.doLayout();
		pane.getViewport().doLayout();

		// A wider editor would mean the paragraph kept its unwrapped length and the pane would
		// scroll sideways.
		assertEquals(pane.getViewport().getWidth(), editor.getWidth());
	}
}
