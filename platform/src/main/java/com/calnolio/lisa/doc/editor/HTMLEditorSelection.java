package com.calnolio.lisa.doc.editor;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calnolio.lisa.doc.CharacterStyle;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The selection of an {@link HTMLEditor} at one moment: caret (dot) and mark, and the character
 * runs and paragraphs they cover.
 */
public class HTMLEditorSelection {

	private final HTMLEditorDocument document;
	private final int dot;
	private final int mark;

	public HTMLEditorSelection(@NotNull HTMLEditorDocument document, int dot, int mark) {
		this.document = document;
		this.dot = dot;
		this.mark = mark;
	}

	public int getDot() {
		return dot;
	}

	public int getMark() {
		return mark;
	}

	public int getStart() {
		return Math.min(dot, mark);
	}

	public int getEnd() {
		return Math.max(dot, mark);
	}

	public boolean isEmpty() {
		return dot == mark;
	}

	/** The runs the selection covers; without a selection the run at the caret. */
	@NotNull
	public HTMLEditorDocument.HTMLCharacterElement[] getSelectedCharacterElements() {
		return document.getHTMLCharacterElements(getStart(), getEnd());
	}

	/** The character styles of the selected runs, in order; a run without a style has the normal one. */
	@NotNull
	public CharacterStyle[] getCharacterStyles() {
		Set<CharacterStyle> styles = new LinkedHashSet<>();
		for (HTMLEditorDocument.HTMLCharacterElement element : getSelectedCharacterElements()) {
			// a run without a style of its own has the normal one
			String id = CharacterStyle.getStyleID(element);
			id = id == null ? com.calnolio.lisa.doc.MediaDocumentSource.ID_P_NORMAL : id;
			styles.add(new CharacterStyle(id, Text.valueOf(id)));
		}
		return styles.toArray(new CharacterStyle[0]);
	}

	@NotNull
	public HTMLEditorDocument.HTMLBlockElement[] getSelectedParagraphElements() {
		return document.getHTMLParagraphElements(getStart(), getEnd());
	}

	@NotNull
	public HTMLEditorDocument.HTMLBlockElement getLastSelectedParagraphElement() {
		HTMLEditorDocument.HTMLBlockElement[] paragraphs = getSelectedParagraphElements();
		return paragraphs[paragraphs.length - 1];
	}

	/** Whether caret and mark lie in the same info block. */
	public boolean isSingleInfoBlockSelection() {
		return getSingleInfoBlockSelectiion() != null;
	}

	/** The info block holding caret and mark; null where they are in none or in different ones. */
	@org.jetbrains.annotations.Nullable
	public HTMLEditorDocument.HTMLBlockElement getSingleInfoBlockSelectiion() {
		javax.swing.text.Element info = infoBlockAround(dot);
		return info != null && info == infoBlockAround(mark) ? new HTMLEditorDocument.HTMLBlockElement(info) : null;
	}

	private javax.swing.text.Element infoBlockAround(int offset) {
		for (javax.swing.text.Element e = document.getParagraphElement(offset); e != null; e = e.getParentElement()) {
			if (e.getAttributes().isDefined(MediaDocumentHTML.INFO_TYPE)) {
				return e;
			}
		}
		return null;
	}

	/** The paragraph of the caret. */
	@NotNull
	public HTMLEditorDocument.HTMLBlockElement getFocusedParagraphElement() {
		return document.getHTMLParagraphElement(dot);
	}
}
