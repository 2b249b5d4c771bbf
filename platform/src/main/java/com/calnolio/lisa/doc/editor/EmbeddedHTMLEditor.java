package com.calnolio.lisa.doc.editor;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;

/**
 * An editor that blends into the panel around it: no own background, sized to its content
 * (it is meant to be laid out without a scroll pane). Where it stands in a scroll pane, its text
 * wraps at the pane's width as any {@link HTMLEditor}'s does (e.g. a question's paragraphs in a dialog).
 */
public class EmbeddedHTMLEditor extends HTMLEditor {

	private static final long serialVersionUID = 1L;

	public EmbeddedHTMLEditor(@NotNull UIContext uiContext, @NotNull MediaDocumentSource documentSource,
			@NotNull HTMLEditorConfig config) {
		super(uiContext, documentSource, config);
		setOpaque(false);
	}
}
