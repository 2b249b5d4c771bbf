package com.calnolio.lisa.doc.editor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * An action on the document of an {@link HTMLEditor}. Parts to put into the document are first
 * filled into the action's buffer ({@code part.fill(this)}), then inserted or put in place of
 * old parts; the buffer is empty at the start of each run.
 */
public abstract class HTMLEditorAction extends AbstractUserAction {

	protected static final HTML.Tag P = HTML.Tag.P;
	protected static final HTML.Tag[] TD_TH = { HTML.Tag.TD, HTML.Tag.TH };

	protected final HTMLEditor editor;
	private final List<MediaPart> buffer = new ArrayList<>();

	protected HTMLEditorAction(@NotNull HTMLEditor editor, @NotNull Data<?> name) {
		super(editor.getUIContext(), name);
		this.editor = editor;
	}

	protected abstract void doExecute(ActionEvent ae);

	@Override
	protected final void execute(ActionEvent e) {
		buffer.clear();
		try {
			doExecute(e);
		} finally {
			buffer.clear();
		}
	}

	@NotNull
	public List<MediaPart> getBuffer() {
		return buffer;
	}

	@NotNull
	public HTMLEditorDocument getDocument() {
		return editor.getHTMLEditorDocument();
	}

	@NotNull
	public HTMLEditorSelection getSelection() {
		return editor.getSelection();
	}

	@NotNull
	public MediaDocumentSource getMediaDocumentSource() {
		return editor.getDocumentSource();
	}

	/** Removes the selected text. */
	protected void removeSelection() {
		HTMLEditorSelection selection = getSelection();
		if (!selection.isEmpty()) {
			try {
				getDocument().remove(selection.getStart(), selection.getEnd() - selection.getStart());
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Inserts the buffer's contents at the offset and puts the caret behind them. */
	protected void insertContent(int offset) {
		int end = getDocument().insertContent(offset, buffer);
		editor.select(end, end);
	}

	/** Puts the buffer's contents in the place of the run. */
	protected void replaceContent(@NotNull HTMLEditorDocument.HTMLCharacterElement element) {
		getDocument().replaceContent(element, buffer);
	}

	/** Puts the buffer's blocks in the place of the block; select puts the caret at their start. */
	protected void replaceBlock(@NotNull HTMLEditorDocument.HTMLBlockElement element, boolean select) {
		int start = element.getStartOffset();
		getDocument().replaceBlocks(new HTMLEditorDocument.HTMLBlockElement[] { element }, buffer);
		if (select) {
			editor.select(start, start);
		}
	}
}
