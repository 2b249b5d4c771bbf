/*
 * Turns the source's current media document into HTML, derives plain text from that HTML with
 * Swing's HTML kit, and puts both on the system clipboard through an anonymous Transferable. Both
 * strings are built before the clipboard is set, so a later paste returns the document as it stood
 * when the action ran. The HTML flavor is created once for the class.
 */
package com.calnolio.lisa.doc.editor.actions;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.StringReader;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.MediaDocumentHTML;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the document of a source to the clipboard, as formatted text (HTML) and as plain text.
 */
@SuppressWarnings("rawtypes")
public class CopyMediaDocumentAction extends AbstractUserAction {

	/**
	 * Built once when the class loads; if it cannot be built, the class fails to initialize with
	 * an IllegalStateException.
	 */
	private static final DataFlavor HTML_FLAVOR = createHtmlFlavor();

	private final MediaDocumentSource source;

	public CopyMediaDocumentAction(@NotNull UIContext context, @NotNull Data name, @NotNull MediaDocumentSource source) {
		super(context, name);
		this.source = source;
	}

	@Override
	protected void execute(ActionEvent e) {
		String html = MediaDocumentHTML.toHTML(source.getMediaDocument());
		String text = plainText(html);
		// No clipboard owner is passed, so nothing is told when another application replaces the
		// contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				// Flavors are listed in order of preference, so receivers that accept HTML take it
				// over the plain string.
				return new DataFlavor[] { HTML_FLAVOR, DataFlavor.stringFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return HTML_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (HTML_FLAVOR.equals(flavor)) {
					return html;
				}
				if (DataFlavor.stringFlavor.equals(flavor)) {
					return text;
				}
				throw new UnsupportedFlavorException(flavor);
			}
		}, null);
	}

	/**
	 * Parses the HTML into a fresh document and reads all of its characters; trim drops the
	 * surrounding whitespace that the parsed structure adds.
	 */
	private static String plainText(String html) {
		HTMLEditorKit kit = new HTMLEditorKit();
		HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
		try {
			kit.read(new StringReader(html), document, 0);
			return document.getText(0, document.getLength()).trim();
		} catch (java.io.IOException | BadLocationException e) {
			// A failure aborts the copy with an unchecked exception instead of putting partial
			// text on the clipboard.
			throw new IllegalStateException("The document could not be turned into text", e);
		}
	}

	private static DataFlavor createHtmlFlavor() {
		try {
			// The class parameter makes getTransferData return this flavor's data as a String,
			// which matches the html variable it returns.
			return new DataFlavor("text/html;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
