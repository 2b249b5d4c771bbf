package com.calnolio.lisa.doc.editor;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.Usable;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link HTMLEditor} in a scroll pane, editable while it is usable (and its configuration
 * allows editing).
 */
public class EditableHTMLEditor extends JPanel implements Usable {

	private static final long serialVersionUID = 1L;

	/** The lines a scrolling editor is high at least, so a description in a row of its preferred height can be read. */
	private static final int MINIMUM_LINES = 5;

	private final HTMLEditor editor;
	private final boolean scrollable;
	private boolean usable = true;

	public EditableHTMLEditor(@NotNull UIContext uiContext, @NotNull MediaDocumentSource documentSource,
			@NotNull HTMLEditorConfig config) {
		this(uiContext, documentSource, config, true);
	}

	/** An editor that highlights the ranges the model gives. */
	public EditableHTMLEditor(@NotNull UIContext uiContext, @NotNull MediaDocumentSource documentSource,
			@NotNull HTMLEditorConfig config, @NotNull HTMLEditorHighlightModel highlightModel) {
		this(uiContext, documentSource, config, true);
		editor.setHighlightModel(highlightModel);
	}

	private EditableHTMLEditor(UIContext uiContext, MediaDocumentSource documentSource, HTMLEditorConfig config,
			boolean scrollable) {
		super(new BorderLayout());
		editor = new HTMLEditor(uiContext, documentSource, config);
		this.scrollable = scrollable;
		add(scrollable ? new JScrollPane(editor) : editor, BorderLayout.CENTER);
	}

	/** An editor without scroll pane, growing with its content. */
	@NotNull
	public static EditableHTMLEditor createNonScrollable(@NotNull UIContext uiContext,
			@NotNull MediaDocumentSource documentSource, @NotNull HTMLEditorConfig config) {
		return new EditableHTMLEditor(uiContext, documentSource, config, false);
	}

	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		if (scrollable && !isPreferredSizeSet()) {
			size.height = Math.max(size.height, MINIMUM_LINES * getFontMetrics(getFont()).getHeight());
		}
		return size;
	}

	@NotNull
	public HTMLEditor getHTMLEditor() {
		return editor;
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		editor.setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		editor.setEnabled(enabled);
	}
}
