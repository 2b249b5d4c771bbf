package com.calnolio.lisa.doc.view;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.editor.HTMLEditorObjectBorderModel;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.util.SymbolUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The views of an {@link HTMLEditor}: embedded objects are drawn as images framed as the editor's
 * border model says, everything else as in HTML.
 */
public class EditorViewFactory extends HTMLEditorKit.HTMLFactory {

	/** The tag of a hyperlink run in an editor's document. */
	public static final HTML.Tag TAG_HYPERLINK = HTML.Tag.A;

	private final HTMLEditor editor;

	public EditorViewFactory(@NotNull HTMLEditor editor) {
		this.editor = editor;
	}

	@Override
	public View create(Element element) {
		return element.getAttributes().getAttribute(HTMLEditorDocument.OBJECT_ID) != null ? new ObjectView(element) : super.create(element);
	}

	private final class ObjectView extends ImageView {

		ObjectView(Element element) {
			super(element);
		}

		@Override
		public float getPreferredSpan(int axis) {
			Icon icon = symbolIcon();
			return icon == null ? super.getPreferredSpan(axis) : axis == X_AXIS ? icon.getIconWidth() : icon.getIconHeight();
		}

		@Override
		public void paint(Graphics g, Shape allocation) {
			Icon icon = symbolIcon();
			if (icon == null) {
				super.paint(g, allocation);
			} else {
				icon.paintIcon(getContainer(), g, allocation.getBounds().x, allocation.getBounds().y);
			}
			HTMLEditorObjectBorderModel borderModel = editor.getBorderModel();
			MediaDocumentObject object = editor.getHTMLEditorDocument().getObject(getElement());
			if (borderModel != null && object != null && borderModel.getBorderStroke(object) > 0) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(borderModel.getBorderColor(object));
				g2.setStroke(new BasicStroke(borderModel.getBorderStroke(object)));
				Rectangle r = allocation.getBounds();
				g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
				g2.dispose();
			}
		}

		/** The icon of an embedded symbol, which has no picture file to load; null for other objects. */
		private Icon symbolIcon() {
			MediaDocumentObject object = editor.getHTMLEditorDocument().getObject(getElement());
			return object instanceof MediaDocumentSymbol ? SymbolUtil.toSwingIcon(((MediaDocumentSymbol) object).getSymbol()) : null;
		}
	}
}
