package com.calnolio.lisa.doc.view;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.editor.HTMLEditorObjectBorderModel;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentTextObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.SymbolUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The views of an {@link HTMLEditor}: embedded images and symbols are drawn as their pixels, text
 * objects and text references as their text, framed as the editor's border model says, everything else as in HTML.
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
		if (element.getAttributes().getAttribute(HTMLEditorDocument.OBJECT_ID) != null) {
			return new ObjectView(element);
		}
		View view = super.create(element);
		return view.getClass() == javax.swing.text.html.ParagraphView.class ? new ParagraphView(element) : view;
	}

	/**
	 * A paragraph moved by typing above it drops its text views' break spots before it breaks its lines
	 * anew: they hold document offsets, and the JDK's views update them only for an edit in the paragraph
	 * itself, so the lines broke inside words, as many characters off as were typed above.
	 */
	private static final class ParagraphView extends javax.swing.text.html.ParagraphView {

		private int laidOutAt = -1;

		ParagraphView(Element element) {
			super(element);
		}

		@Override
		protected void layout(int width, int height) {
			if (laidOutAt != getStartOffset()) {
				laidOutAt = getStartOffset();
				for (int i = 0; i < layoutPool.getViewCount(); i++) {
					if (layoutPool.getView(i) instanceof GlyphView) {
						layoutPool.getView(i).insertUpdate(null, null, null);
					}
				}
				layoutChanged(Y_AXIS);
			}
			super.layout(width, height);
		}
	}

	private final class ObjectView extends ImageView {

		ObjectView(Element element) {
			super(element);
			// the alignment the row lays the object out by (an image on the baseline) from the start, as its first sizing sets it
			setPropertiesFromAttributes();
		}

		@Override
		public float getPreferredSpan(int axis) {
			String text = text();
			if (text != null) {
				FontMetrics metrics = getContainer().getFontMetrics(font());
				return axis == X_AXIS ? metrics.stringWidth(text) : metrics.getHeight();
			}
			AbstractMediaDocumentImage image = image();
			if (image != null && image.getWidth() > 0) {
				return axis == X_AXIS ? image.getWidth() : image.getHeight();
			}
			Icon icon = symbolIcon();
			return icon == null ? super.getPreferredSpan(axis) : axis == X_AXIS ? icon.getIconWidth() : icon.getIconHeight();
		}

		/** A point on the object's left half is before it, on its right half after it. */
		@Override
		public int viewToModel(float x, float y, Shape allocation, Position.Bias[] bias) {
			Rectangle r = allocation.getBounds();
			boolean before = x < r.x + r.width / 2f;
			bias[0] = before ? Position.Bias.Forward : Position.Bias.Backward;
			return before ? getStartOffset() : getEndOffset();
		}

		@Override
		public float getAlignment(int axis) {
			if (axis == Y_AXIS && text() != null) {
				FontMetrics metrics = getContainer().getFontMetrics(font());
				return metrics.getHeight() == 0 ? 0 : (float) metrics.getAscent() / metrics.getHeight();
			}
			return super.getAlignment(axis);
		}

		@Override
		public void paint(Graphics g, Shape allocation) {
			String text = text();
			AbstractMediaDocumentImage image = image();
			Icon icon = symbolIcon();
			if (text != null) {
				g.setFont(font());
				g.setColor(getContainer().getForeground());
				g.drawString(text, allocation.getBounds().x, allocation.getBounds().y + g.getFontMetrics().getAscent());
			} else if (image != null && image.getLoadingState() != AbstractMediaDocumentImage.LoadingState.FAILED) {
				Image loaded = loadedImage(image);
				Rectangle r = allocation.getBounds();
				if (loaded != null) {
					g.drawImage(loaded, r.x, r.y, r.width, r.height, getContainer());
				}
			} else if (icon == null) {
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

		/**
		 * The text a text object (cross reference, place holder) or a text reference (its
		 * referenced text, loaded where the source knows it) shows in place; null for other objects.
		 */
		private String text() {
			MediaDocumentObject object = editor.getHTMLEditorDocument().getObject(getElement());
			if (object instanceof AbstractMediaDocumentTextObject) {
				return ((AbstractMediaDocumentTextObject) object).getText(editor.getDocumentSource());
			}
			MediaDocument referenced = null;
			if (object instanceof MediaDocumentTextReference) {
				// a reference just inserted, or loaded without its text, gets it from the editor's source once
				MediaDocumentTextReference reference = (MediaDocumentTextReference) object;
				if (reference.getReferencedDocument() == null) {
					reference.setReferencedDocument(editor.getDocumentSource().resolveTextReference(reference.getReferencedTopicOID()));
				}
				referenced = reference.getReferencedDocument();
			}
			if (referenced != null) {
				return referenced.getText(false);
			}
			return null;
		}

		private AbstractMediaDocumentImage image() {
			MediaDocumentObject object = editor.getHTMLEditorDocument().getObject(getElement());
			return object instanceof AbstractMediaDocumentImage ? (AbstractMediaDocumentImage) object : null;
		}

		/**
		 * The image's pixels: read from the data it holds, else loaded by the editor's source in the
		 * background (the editor is repainted when they came); null while they are not there.
		 */
		private Image loadedImage(AbstractMediaDocumentImage image) {
			if (image.getLoadingState() == AbstractMediaDocumentImage.LoadingState.NOT_LOADED) {
				byte[] data = image instanceof MediaDocumentImage ? ((MediaDocumentImage) image).getImageData()
						: image instanceof MediaDocumentImageReference ? ((MediaDocumentImageReference) image).getImageData() : null;
				if (data != null) {
					try {
						BufferedImage read = ImageIO.read(new ByteArrayInputStream(data));
						if (read == null) {
							image.setFailed();
						} else {
							image.setLoaded(read);
						}
					} catch (IOException e) {
						image.setFailed();
					}
				} else {
					image.setLoading();
					Component container = getContainer();
					CompletableFuture.runAsync(() -> {
						image.loadBackgroundDataSynchronously(editor.getDocumentSource());
						SwingUtilities.invokeLater(container::repaint);
					});
				}
			}
			return image.getImage();
		}

		private Font font() {
			return ((HTMLDocument) getDocument()).getStyleSheet().getFont(getAttributes());
		}

		/** The icon of an embedded symbol, which has no picture file to load; null for other objects. */
		private Icon symbolIcon() {
			MediaDocumentObject object = editor.getHTMLEditorDocument().getObject(getElement());
			return object instanceof MediaDocumentSymbol ? SymbolUtil.toSwingIcon(((MediaDocumentSymbol) object).getSymbol()) : null;
		}
	}
}
