package com.calnolio.lisa.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import javax.swing.text.View;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.other.Symbol;

/** A report's embedded symbol (e.g. a status row's) shows as its icon, not as a broken image with its alt text. */
class HTMLEditorSymbolTest {

	@Test
	void anEmbeddedSymbolTakesItsIconsSize() {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		MediaDocument document = new MediaDocument();
		document.addBlock(new ParagraphBlock(new ObjectContent(new MediaDocumentSymbol(0, Symbol.DELETE_16, false))));
		HTMLEditor editor = new EmbeddedHTMLEditor(context, new SimpleMediaDocumentSource(document), new ReadOnlyHTMLEditorConfig());
		View root = editor.getEditorPane().getUI().getRootView(editor.getEditorPane());
		// laid out, as the panel shows it
		root.setSize(400, 100);
		View view = symbolView(root);
		assertEquals(16f, view.getPreferredSpan(View.X_AXIS));
		assertEquals(16f, view.getPreferredSpan(View.Y_AXIS));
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
