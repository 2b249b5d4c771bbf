package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Element;

import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.editor.MediaDocumentHTML;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes media parts from elements of an editor's document. */
public final class MediaDocumentPartFactory {

	private MediaDocumentPartFactory() {
	}

	/**
	 * The content of the run, text cut to start..end; null for an empty run. withFatObjects and
	 * kind are passed on by callers and don't change the result.
	 */
	@Nullable
	public static MediaPart create(@NotNull HTMLEditorDocument.HTMLCharacterElement element, boolean withFatObjects, int start, int end,
			byte kind) {
		MediaContent content = MediaDocumentHTML.contentOf(element.getDocument(), element.getElement());
		if (content instanceof TextContent && (start > element.getStartOffset() || end < element.getEndOffset())) {
			TextContent text = (TextContent) content;
			int from = Math.max(0, start - element.getStartOffset());
			int to = Math.min(text.getText().length(), end - element.getStartOffset());
			return new TextContent(text.getText().substring(from, Math.max(from, to)), text.getStyleID());
		}
		return content;
	}

	/** The block of the element; for a paragraph only the runs overlapping start..end. */
	@Nullable
	public static MediaPart create(@NotNull HTMLEditorDocument.HTMLBlockElement element, boolean withFatObjects, int start, int end,
			byte kind) {
		MediaBlock block = element.createHTMLBlock(withFatObjects);
		if (!(block instanceof ParagraphBlock) || (start <= element.getStartOffset() && end >= element.getEndOffset())) {
			return block;
		}
		ParagraphBlock whole = (ParagraphBlock) block;
		HTMLEditorDocument document = (HTMLEditorDocument) element.getElement().getDocument();
		List<MediaContent> contents = new ArrayList<>();
		for (HTMLEditorDocument.HTMLCharacterElement run : document.getHTMLCharacterElements(start, end)) {
			Element leaf = run.getElement();
			if (leaf.getStartOffset() >= element.getStartOffset() && leaf.getEndOffset() <= element.getEndOffset()) {
				MediaPart part = create(run, withFatObjects, start, end, kind);
				if (part instanceof MediaContent) {
					contents.add((MediaContent) part);
				}
			}
		}
		ParagraphBlock paragraph = new ParagraphBlock(whole.getParagraphStyleID(), contents);
		paragraph.setMetaInformation(whole.getMetaInformation());
		return paragraph;
	}
}
