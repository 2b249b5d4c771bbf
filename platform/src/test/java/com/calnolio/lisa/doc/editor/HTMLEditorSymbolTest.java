/*
 * Shows each kind of embedded document object in a read-only embedded editor and checks the Swing
 * view built for it. It checks the view's preferred size and, for text and images, what the view
 * paints into an offscreen image. objectView puts the object alone in a paragraph, gives the root
 * view a 400 by 100 area and searches depth-first for the first view whose element carries
 * OBJECT_ID. allocation runs the same search but follows the children's allocations, so it can
 * report where that view is placed. The editor's document source resolves text reference 5805 to a
 * fixed sentence and gives null for any other.
 */
package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.imageio.ImageIO;

import javax.swing.text.View;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.other.Symbol;

/**
 * A report's embedded symbol (e.g. a status row's) shows as its icon, a chapter's cross reference as
 * its text, an image as its pixels, not as a broken image with its alt text.
 */
class HTMLEditorSymbolTest {

	@Test
	void anEmbeddedSymbolTakesItsIconsSize() {
		// DELETE_16 is a 16 px icon, so the view must ask for 16 in both axes.
		View view = objectView(new MediaDocumentSymbol(0, Symbol.DELETE_16, false));
		assertEquals(16f, view.getPreferredSpan(View.X_AXIS));
		assertEquals(16f, view.getPreferredSpan(View.Y_AXIS));
	}

	@Test
	void aCrossReferenceShowsItsText() {
		View view = objectView(new MediaDocumentCrossReference(1, false, 5805, "das Kassenbuch", "Kassenbuch", null));
		BufferedImage image = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The metrics are read after painting, so they use the font the graphics held once the
		// view had drawn. The width must match the fourth constructor argument, "das Kassenbuch",
		// and the height one line.
		view.paint(g, new Rectangle(0, 0, 400, 40));
		FontMetrics metrics = g.getFontMetrics();
		g.dispose();
		assertEquals(metrics.stringWidth("das Kassenbuch"), view.getPreferredSpan(View.X_AXIS));
		assertEquals(metrics.getHeight(), view.getPreferredSpan(View.Y_AXIS));
	}

	/** A chapter's text reference, just inserted (its referenced text not loaded with it), shows the referenced text. */
	@Test
	void aTextReferenceShowsItsReferencedText() {
		// The style ids are null and no referenced text is passed in, so the sentence shown can
		// only come from resolveTextReference, which gives "Das Kassenbuch." for 5805.
		View view = objectView(new MediaDocumentTextReference(1, 5805, null, null));
		Graphics2D g = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB).createGraphics();
		view.paint(g, new Rectangle(0, 0, 400, 40));
		FontMetrics metrics = g.getFontMetrics();
		g.dispose();
		assertEquals(metrics.stringWidth("Das Kassenbuch."), view.getPreferredSpan(View.X_AXIS));
	}

	@Test
	void anImageShowsItsPixels() throws IOException {
		// A solid red 20 by 10 picture, encoded as PNG bytes below, so the view has to decode it.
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
		// The centre pixel (10, 5) of the 20 by 10 target must be pure red.
		assertEquals(Color.RED.getRGB(), shown.getRGB(10, 5));
	}

	/** A chapter's image reference inserted after its text stands in its row whole, on the text's baseline, not above it. */
	@Test
	void anImageReferenceAfterTextStandsWholeInItsRow() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 320 by 200 picture; only its size is checked.
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new TextContent("Der Beleg: "),
				new ObjectContent(new MediaDocumentImageReference(1, 5806, png.toByteArray(), 320, 200, List.of()))));
		View root = editor(document).getEditorPane().getUI().getRootView(null);
		// A 600 by 400 area leaves room for the text and the 320 px image on one row.
		root.setSize(600, 400);
		Rectangle shown = allocation(root, new Rectangle(0, 0, 600, 400));
		// The image's box must keep its full size and start at or below the top of the area, not
		// above it.
		assertEquals(new Dimension(320, 200), shown.getSize());
		assertTrue(shown.y >= 0, shown.toString());
	}

	/** Where the editor lays out the object's view. */
	private static Rectangle allocation(View view, Shape allocated) {
		// Returns the area the parent allocated to the first view, in depth-first order, that has
		// OBJECT_ID, or null if no view has it.
		if (view.getElement().getAttributes().isDefined(HTMLEditorDocument.OBJECT_ID)) {
			return allocated.getBounds();
		}
		Rectangle found = null;
		for (int i = 0; i < view.getViewCount() && found == null; i++) {
			// Each child's allocation is computed from its parent's, so the result is in the
			// coordinates of the area passed in at the top.
			found = allocation(view.getView(i), view.getChildAllocation(i, allocated));
		}
		return found;
	}

	/** The view of the object, in an editor showing a paragraph of it, laid out as the panel shows it. */
	private static View objectView(MediaDocumentObject object) {
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new ObjectContent(object)));
		HTMLEditor editor = editor(document);
		View root = editor.getEditorPane().getUI().getRootView(editor.getEditorPane());
		// Setting a size makes the root lay out its children, so the spans read afterwards come
		// from that layout.
		root.setSize(400, 100);
		return symbolView(root);
	}

	private static HTMLEditor editor(MediaDocument document) {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		return new EmbeddedHTMLEditor(context, new SimpleMediaDocumentSource(document) {
			@Override
			public MediaDocument resolveTextReference(long referencedTopicOID) {
				// Only topic 5805 resolves; any other id gives null.
				return referencedTopicOID == 5805 ? MediaDocument.fromString("Das Kassenbuch.", false) : null;
			}
		}, new ReadOnlyHTMLEditorConfig());
	}

	private static View symbolView(View view) {
		// Returns null when no view in the tree carries OBJECT_ID.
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
