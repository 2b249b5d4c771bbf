package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import javax.swing.text.View;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.other.Symbol;

/**
 * A report's embedded symbol (e.g. a status row's) shows as its icon, a chapter's cross reference as
 * its text, an image as its pixels, not as a broken image with its alt text.
 */
class HTMLEditorSymbolTest {

	@Test
	void anEmbeddedSymbolTakesItsIconsSize() {
		View view = objectView(new MediaDocumentSymbol(0, Symbol.DELETE_16, false));
		assertEquals(16f, view.getPreferredSpan(View.X_AXIS));
		assertEquals(16f, view.getPreferredSpan(View.Y_AXIS));
	}

	@Test
	void aCrossReferenceShowsItsText() {
		View view = objectView(new MediaDocumentCrossReference(1, false, 5805, "das Kassenbuch", "Kassenbuch", null));
		BufferedImage image = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		view.paint(g, new Rectangle(0, 0, 400, 40));
		FontMetrics metrics = g.getFontMetrics();
		g.dispose();
		assertEquals(metrics.stringWidth("das Kassenbuch"), view.getPreferredSpan(View.X_AXIS));
		assertEquals(metrics.getHeight(), view.getPreferredSpan(View.Y_AXIS));
	}

	/** A chapter's text reference, just inserted (its referenced text not loaded with it), shows the referenced text. */
	@Test
	void aTextReferenceShowsItsReferencedText() {
		View view = objectView(new MediaDocumentTextReference(1, 5805, null, null));
		Graphics2D g = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB).createGraphics();
		view.paint(g, new Rectangle(0, 0, 400, 40));
		FontMetrics metrics = g.getFontMetrics();
		g.dispose();
		assertEquals(metrics.stringWidth("Das Kassenbuch."), view.getPreferredSpan(View.X_AXIS));
	}

	@Test
	void anImageShowsItsPixels() throws IOException {
		BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = red.createGraphics();
		pen.setColor(Color.RED);
		pen.fillRect(0, 0, 20, 10);
		pen.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		View view = objectView(new MediaDocumentImage(1, png.toByteArray(), 20, 10, false, 1f, 1f));
		assertEquals(20f, view.getPreferredSpan(View.X_AXIS));
		BufferedImage shown = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = shown.createGraphics();
		view.paint(g, new Rectangle(0, 0, 20, 10));
		g.dispose();
		assertEquals(Color.RED.getRGB(), shown.getRGB(10, 5));
	}

	/** The view of the object, in an editor showing a paragraph of it, laid out as the panel shows it. */
	private static View objectView(MediaDocumentObject object) {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new ObjectContent(object)));
		HTMLEditor editor = new EmbeddedHTMLEditor(context, new SimpleMediaDocumentSource(document) {
			@Override
			public MediaDocument resolveTextReference(long referencedTopicOID) {
				return referencedTopicOID == 5805 ? MediaDocument.fromString("Das Kassenbuch.", false) : null;
			}
		}, new ReadOnlyHTMLEditorConfig());
		View root = editor.getEditorPane().getUI().getRootView(editor.getEditorPane());
		root.setSize(400, 100);
		return symbolView(root);
	}

	private static View symbolView(View view) {
		if (view.getElement().getAttributes().isDefined(HTMLEditorDocument.OBJECT_ID)) {
			return view;
		}
		View found = null;
		for (int i = 0; i < view.getViewCount() && found == null; i++) {
			found = symbolView(view.getView(i));
		}
		return found;
	}
}
