package com.calnolio.lisa.doc.editor;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.ui.UIContext;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JViewport;
import javax.swing.Scrollable;

import org.jetbrains.annotations.NotNull;

/**
 * An editor that blends into the panel around it: no own background, sized to its content
 * (it is meant to be laid out without a scroll pane). Where it stands in a scroll pane, its text
 * wraps at the pane's width, as a text pane's does, and only scrolls down (e.g. a question's
 * paragraphs in a dialog).
 */
public class EmbeddedHTMLEditor extends HTMLEditor implements Scrollable {

	private static final long serialVersionUID = 1L;

	public EmbeddedHTMLEditor(@NotNull UIContext uiContext, @NotNull MediaDocumentSource documentSource,
			@NotNull HTMLEditorConfig config) {
		super(uiContext, documentSource, config);
		setOpaque(false);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return getEditorPane().getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return getEditorPane().getScrollableBlockIncrement(visibleRect, orientation, direction);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
