/*
 * Before each test, builds one chapter text in an editable editor: a long paragraph that ends in a
 * cross-reference object. The tests then check its wrapping, its preferred width, where a click
 * beside the object puts the caret, and where rows break after an edit. All building, layout and
 * assertions run on the Swing event thread through onEventThread, which blocks the test thread
 * until the body is done. layOut sizes the editor, then lays out the scroll pane, its viewport and
 * the inner editor from the outside in, so each component is laid out at the size its parent has
 * just given it.
 */
package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;

/** A chapter's Inhalt (as a help topic's and a description): its long paragraphs wrap, a click on an object puts the caret beside it. */
class EditableHTMLEditorTest {

	/**
	 * JUnit creates a new instance for each test method by default, so each test starts from its
	 * own document.
	 */
	private final MediaDocument document = new MediaDocument();
	private EditableHTMLEditor editable;

	@BeforeEach
	void chapter() throws Exception {
		System.setProperty("java.awt.headless", "true");
		onEventThread(() -> {
			// Every call on this context returns null; a call to a method with a primitive return
			// type would throw a NullPointerException.
			UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
					(proxy, method, args) -> null);
			document.addBlock(new ParagraphBlock(new TextContent("Die Filiale zahlt bar, und jede Zahlung wird am selben Tag ins Kassenbuch "
					+ "eingetragen, wie es die Kassenordnung verlangt; mehr dazu: "),
					new ObjectContent(new MediaDocumentCrossReference(1, true, 5804, "Kassenbuch", null, null))));
			editable = new EditableHTMLEditor(context, new SimpleMediaDocumentSource(document), new HTMLEditorConfig());
			// The tests start from a 400 px wide layout; the word-break test lays out again at
			// 380.
			layOut(400);
			return null;
		});
	}

	private void layOut(int width) {
		editable.setSize(width, 300);
		editable.doLayout();
		// The cast requires the editor's first child to be its scroll pane; otherwise it throws a
		// ClassCastException.
		JScrollPane scrollPane = (JScrollPane) editable.getComponent(0);
		scrollPane.doLayout();
		scrollPane.getViewport().doLayout();
		editable.getHTMLEditor().doLayout();
	}

	@Test
	void aLongParagraphWrapsAtTheEditorsWidth() throws Exception {
		onEventThread(() -> {
			JScrollPane scrollPane = (JScrollPane) editable.getComponent(0);
			// Equal widths show the editor pane follows the viewport's width instead of growing to
			// the paragraph's unwrapped length.
			assertEquals(scrollPane.getViewport().getWidth(), editable.getHTMLEditor().getWidth());
			return null;
		});
	}

	/** Its form (a chapter's, whose "Titel:" check box stood 210 px further right) keeps its columns as the text grows long. */
	@Test
	void aLongParagraphAsksNoMoreWidthThanItWrapsTo() throws Exception {
		onEventThread(() -> {
			// The editor was laid out at 400 px, so a preferred width below 400 shows the long
			// paragraph does not ask for its unwrapped width.
			assertTrue(editable.getPreferredSize().width < 400, editable.getPreferredSize().toString());
			return null;
		});
	}

	@Test
	void aClickOnAnObjectsRightHalfPutsTheCaretAfterItOnItsLeftHalfBeforeIt() throws Exception {
		onEventThread(() -> {
			javax.swing.JEditorPane pane = editable.getHTMLEditor().getEditorPane();
			// Adding 6, the length of "dazu: ", gives the offset of the object itself; start + 1
			// is the offset just after it.
			int start = pane.getText(0, pane.getDocument().getLength()).indexOf("dazu: ") + 6;
			Rectangle left = pane.modelToView2D(start).getBounds();
			Rectangle right = pane.modelToView2D(start + 1).getBounds();
			// The vertical middle of the row, so both probes hit the object's row.
			int y = left.y + left.height / 2;
			// A point 3 px left of the object's right edge lies in its right half and must map to
			// after the object. A point 3 px right of its left edge must map to before it. This
			// requires the object to be more than 6 px wide.
			assertEquals(start + 1, pane.viewToModel2D(new java.awt.Point(right.x - 3, y)));
			assertEquals(start, pane.viewToModel2D(new java.awt.Point(left.x + 3, y)));
			return null;
		});
	}

	/** Typed into a paragraph above, then narrowed: the long paragraph broke inside words ("Kass|enbuch"). */
	@Test
	void aLongParagraphBreaksBetweenWordsAfterTypingInAParagraphAboveIt() throws Exception {
		onEventThread(() -> {
			javax.swing.JEditorPane pane = editable.getHTMLEditor().getEditorPane();
			// The offset where the long paragraph begins.
			int below = pane.getText(0, pane.getDocument().getLength()).indexOf("Die Filiale");
			// The newline makes "Kasse" a paragraph of its own above the long one.
			pane.getDocument().insertString(below, "Kasse\n", null);
			// Asks for the position of the last offset, which needs the rows of the document as it
			// now stands, before the second edit.
			pane.modelToView2D(pane.getDocument().getLength());
			// Offset below + 2 lies inside "Kasse", so this types into the paragraph above.
			// Together with "Kasse\n" it moves the long paragraph 9 characters down.
			pane.getDocument().insertString(below + 2, "xyz", null);
			layOut(380);
			String text = pane.getText(0, pane.getDocument().getLength());
			// Starts at below + 12, three characters into the moved paragraph, and walks row ends
			// up to the last space in the text. Each row must end on a space, and a failure shows
			// 8 characters before the break and 3 after it.
			for (int row = javax.swing.text.Utilities.getRowEnd(pane, below + 12); row < text.lastIndexOf(' '); row = javax.swing.text.Utilities.getRowEnd(pane, row + 1)) {
				assertEquals(" ", text.substring(row, row + 1), text.substring(row - 8, row + 4));
			}
			return null;
		});
	}

	/** Runs the body on the event thread, which a display's other events use too, and waits for it. */
	private static void onEventThread(Callable<Void> body) throws Exception {
		FutureTask<Void> task = new FutureTask<>(body);
		// If the body fails, get throws an ExecutionException that wraps the failure, so the test
		// fails.
		SwingUtilities.invokeLater(task);
		task.get();
	}
}
