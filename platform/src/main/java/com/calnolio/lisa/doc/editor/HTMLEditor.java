package com.calnolio.lisa.doc.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the media document of a source as formatted text and, where the configuration allows,
 * lets the user edit it; every edit is handed back to the source. Links go to the source's link
 * handler. An optional button row offers printing.
 */
public class HTMLEditor extends JPanel {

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
	private MediaDocument shownDocument;

	public HTMLEditor(@NotNull UIContext uiContext, @NotNull MediaDocumentSource documentSource,
			@NotNull HTMLEditorConfig config) {
		super(new BorderLayout());
		this.uiContext = uiContext;
		this.documentSource = documentSource;
		this.config = config;
		pane.setEditorKit(new HTMLEditorKit());
		pane.setEditable(config.isEditable());
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && !pane.isEditable()) {
				followLink(e.getDescription());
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
			pane.setText(MediaDocumentHTML.toHTML(shownDocument));
			pane.getDocument().addDocumentListener(documentListener);
			pane.setCaretPosition(0);
		} finally {
			loading = false;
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
