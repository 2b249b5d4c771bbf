package com.calnolio.lisa.doc.editor;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the media document of a source as formatted text and, where the configuration allows,
 * lets the user edit it; every edit is handed back to the source. Links go to the source's link
 * handler. An optional button row offers printing. In a scroll pane its lines wrap at the pane's
 * width, as a text pane's do, and it fills the pane's height.
 */
public class HTMLEditor extends JPanel implements Scrollable {

	private static final long serialVersionUID = 1L;

	private final UIContext uiContext;
	private final MediaDocumentSource documentSource;
	private final HTMLEditorConfig config;
	private final JEditorPane pane = new JEditorPane();
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
	private final MediaDocumentSource.Listener sourceListener = source -> reload();
	private final DocumentListener documentListener = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
			edited();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			edited();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			edited();
		}
	};
	private boolean loading;
	@Nullable
	private com.calnolio.lisa.doc.editor.actions.DefaultHTMLEditorPopupMenuBuilder popupMenuBuilder =
			new com.calnolio.lisa.doc.editor.actions.DefaultHTMLEditorPopupMenuBuilder();
	@Nullable
	private HTMLEditorAdditionalPopupMenuController additionalPopupMenuController;
	@Nullable
	private HTMLEditorObjectBorderModel borderModel;
	@Nullable
	private HTMLEditorHighlightModel highlightModel;
	private MediaDocument shownDocument;

	public HTMLEditor(@NotNull UIContext uiContext, @NotNull MediaDocumentSource documentSource,
			@NotNull HTMLEditorConfig config) {
		super(new BorderLayout());
		this.uiContext = uiContext;
		this.documentSource = documentSource;
		this.config = config;
		pane.setEditorKit(new EditorKit());
		pane.setEditable(config.isEditable());
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && !pane.isEditable()) {
				followLink(e.getDescription());
			}
		});
		pane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
		JButton print = new JButton("Drucken");
		print.addActionListener(e -> print());
		buttonPanel.add(print);
		buttonPanel.setOpaque(false);
		buttonPanel.setVisible(config.shouldShowButtonsPanel());
		add(pane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		reload();
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	public MediaDocumentSource getDocumentSource() {
		return documentSource;
	}

	@NotNull
	public HTMLEditorConfig getConfig() {
		return config;
	}

	/** Shows the source's document again. */
	public void reload() {
		loading = true;
		try {
			pane.getDocument().removeDocumentListener(documentListener);
			shownDocument = documentSource.getMediaDocument();
			// a source holding no document yet (a panel value not set) shows an empty one
			MediaDocument shown = shownDocument == null ? MediaDocument.fromString(null, false) : shownDocument;
			getHTMLEditorDocument().setObjects(shown);
			pane.setText(MediaDocumentHTML.toHTML(shown));
			pane.getDocument().addDocumentListener(documentListener);
			pane.setCaretPosition(0);
		} finally {
			loading = false;
		}
		updateHighlights();
	}

	@NotNull
	public HTMLEditorDocument getHTMLEditorDocument() {
		return (HTMLEditorDocument) pane.getDocument();
	}

	/** The current caret and selection. */
	@NotNull
	public HTMLEditorSelection getSelection() {
		return new HTMLEditorSelection(getHTMLEditorDocument(), pane.getCaret().getDot(), pane.getCaret().getMark());
	}

	/** The builder of the context menu; null for none. */
	public void setPopupMenuBuilder(@Nullable com.calnolio.lisa.doc.editor.actions.DefaultHTMLEditorPopupMenuBuilder popupMenuBuilder) {
		this.popupMenuBuilder = popupMenuBuilder;
	}

	/** Adds its actions to the context menu; null for none. */
	public void setAdditionPopupMenuController(@Nullable HTMLEditorAdditionalPopupMenuController controller) {
		this.additionalPopupMenuController = controller;
	}

	/** Frames the embedded objects as it says; null for no frames. */
	public void setBorderModel(@Nullable HTMLEditorObjectBorderModel borderModel) {
		this.borderModel = borderModel;
		pane.repaint();
	}

	@Nullable
	public HTMLEditorObjectBorderModel getBorderModel() {
		return borderModel;
	}

	/** Highlights the ranges it gives, anew after each change; null for none. */
	public void setHighlightModel(@Nullable HTMLEditorHighlightModel highlightModel) {
		this.highlightModel = highlightModel;
		updateHighlights();
	}

	private void updateHighlights() {
		pane.getHighlighter().removeAllHighlights();
		if (highlightModel != null) {
			for (Highlighter.Highlight highlight : highlightModel.getHighlights(getHTMLEditorDocument())) {
				try {
					pane.getHighlighter().addHighlight(highlight.getStartOffset(), highlight.getEndOffset(), highlight.getPainter());
				} catch (BadLocationException e) {
					// the range left the document; nothing to highlight
				}
			}
		}
	}

	/** Scrolls to the hyperlink target; false where the document has none of that name. */
	public boolean scrollToReferenceReturnSuccess(@NotNull String reference) {
		HTMLEditorDocument document = getHTMLEditorDocument();
		for (int offset = 0; offset < document.getLength();) {
			Element run = document.getCharacterElement(offset);
			Object anchor = run.getAttributes().getAttribute(HTML.Tag.A);
			if (anchor instanceof AttributeSet && reference.equals(((AttributeSet) anchor).getAttribute(HTML.Attribute.NAME))) {
				pane.scrollToReference(reference);
				pane.setCaretPosition(run.getStartOffset());
				return true;
			}
			offset = run.getEndOffset();
		}
		return false;
	}

	/** The text component showing the document (for cut, copy and paste). */
	@NotNull
	public JEditorPane getEditorPane() {
		return pane;
	}

	/** Opens the link with the source's link handler. */
	public void openHyperlink(@NotNull String url) {
		followLink(url);
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		boolean reset = false;
		int offset = pane.viewToModel2D(e.getPoint());
		HTMLEditorSelection selection = getSelection();
		if (offset >= 0 && (offset < selection.getStart() || offset > selection.getEnd() || selection.isEmpty())) {
			// the caret goes to the click (before an object clicked on its left half, whose actions the menu then offers)
			pane.setCaretPosition(offset);
			reset = true;
		}
		UserActionList actions = new UserActionList();
		if (additionalPopupMenuController != null) {
			actions.addAll(additionalPopupMenuController.getAdditionPopupUserActionList(getHTMLEditorDocument(), getSelection(), reset));
		}
		if (popupMenuBuilder != null) {
			if (!actions.isEmpty()) {
				actions.addSeparator();
			}
			actions.addAll(popupMenuBuilder.createUserActions(this));
		}
		if (!actions.isEmpty()) {
			actions.createPopupMenu(pane).show(pane, e.getX(), e.getY());
		}
	}

	/** The kit of the editor: its documents keep embedded objects, its object views draw the borders. */
	private final class EditorKit extends HTMLEditorKit {

		private static final long serialVersionUID = 1L;

		@Override
		public Document createDefaultDocument() {
			StyleSheet styles = new StyleSheet();
			styles.addStyleSheet(getStyleSheet());
			HTMLEditorDocument document = new HTMLEditorDocument(styles);
			document.setParser(getParser());
			return document;
		}

		@Override
		public ViewFactory getViewFactory() {
			return new com.calnolio.lisa.doc.view.EditorViewFactory(HTMLEditor.this);
		}

		/** Text typed after an embedded object is text: it takes the object's character attributes, not the object. */
		@Override
		protected void createInputAttributes(Element element, MutableAttributeSet set) {
			super.createInputAttributes(element, set);
			set.removeAttribute(HTMLEditorDocument.OBJECT_ID);
		}
	}

	/** The document as the editor shows it now. */
	@NotNull
	public MediaDocument createMediaDocument() {
		return MediaDocumentHTML.fromHTML((HTMLDocument) pane.getDocument());
	}

	private void edited() {
		if (loading) {
			return;
		}
		SwingUtilities.invokeLater(this::updateHighlights);
		documentSource.changedByEditor(new MediaDocumentSource.EditorCallback() {
			@Override
			public boolean isValid() {
				return true;
			}

			@Override
			@NotNull
			public MediaDocument createMediaDocument(boolean withFatObjects) {
				return HTMLEditor.this.createMediaDocument();
			}
		});
	}

	private void followLink(@Nullable String href) {
		MediaDocumentSourceHyperlinkHandler handler = documentSource.getHyperlinkHandler();
		if (href != null && handler != null && handler.isHyperlinkNavigationAvailable()) {
			handler.handleHyperlink(uiContext, href);
		}
	}

	/** Prints the document with the print dialog of the platform. */
	public void print() {
		try {
			pane.print();
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Drucken", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setShowButtonPanel(boolean show) {
		buttonPanel.setVisible(show);
		revalidate();
	}

	public void setEditable(boolean editable) {
		pane.setEditable(editable && config.isEditable());
	}

	public boolean isEditable() {
		return pane.isEditable();
	}

	public void select(int start, int end) {
		pane.select(start, end);
	}

	@Nullable
	public String getSelectedText() {
		return pane.getSelectedText();
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		if (pane != null) {
			pane.setForeground(color);
		}
	}

	@Override
	public void setOpaque(boolean opaque) {
		super.setOpaque(opaque);
		if (pane != null) {
			pane.setOpaque(opaque);
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		Dimension size = getPreferredSize();
		// shown, its lines wrap down to the widest word, so it asks no more: its longest line's width widened its form's label column
		if (getScrollableTracksViewportWidth()) {
			size.width = Math.min(size.width, pane.getMinimumSize().width);
		}
		return size;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return pane.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return pane.getScrollableBlockIncrement(visibleRect, orientation, direction);
	}

	/** True while the pane is as wide as the widest word, picture or table, which else scroll sideways. */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return getParent() instanceof JViewport && getParent().getWidth() >= pane.getMinimumSize().width;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		documentSource.addMediaDocumentSourceListener(sourceListener);
		// catch up with a document replaced while the editor was not shown
		if (documentSource.getMediaDocument() != shownDocument) {
			reload();
		}
	}

	@Override
	public void removeNotify() {
		documentSource.removeMediaDocumentSourceListener(sourceListener);
		super.removeNotify();
	}
}
