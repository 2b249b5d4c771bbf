/*
 * Supplies the ranges an editor's document should highlight: an implementation returns
 * Highlighter.Highlight values for an HTMLEditorDocument, and DefaultHighlightInfo is a fixed
 * holder of one range and its painter.
 */
package com.calnolio.lisa.doc.editor;

import java.util.Collection;

import javax.swing.text.Highlighter;

import org.jetbrains.annotations.NotNull;

/** Tells an {@link HTMLEditor} which ranges of its document to highlight. */
public interface HTMLEditorHighlightModel {

	@NotNull
	Collection<Highlighter.Highlight> getHighlights(@NotNull HTMLEditorDocument document);

	/** A range with its painter. */
	final class DefaultHighlightInfo implements Highlighter.Highlight {

		private final int startOffset;
		private final int endOffset;
		private final Highlighter.HighlightPainter painter;

		/**
		 * Offsets and painter are stored as given and never change; nothing checks that
		 * startOffset is at most endOffset or that both lie inside the document.
		 */
		public DefaultHighlightInfo(int startOffset, int endOffset, @NotNull Highlighter.HighlightPainter painter) {
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.painter = painter;
		}

		@Override
		public int getStartOffset() {
			return startOffset;
		}

		@Override
		public int getEndOffset() {
			return endOffset;
		}

		@Override
		public Highlighter.HighlightPainter getPainter() {
			return painter;
		}
	}
}
