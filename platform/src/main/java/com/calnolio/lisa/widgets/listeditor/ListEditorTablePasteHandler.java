package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellRange;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pastes text from the clipboard (cells separated by tabs, rows by line breaks, as spreadsheets
 * copy them) into a list editor, starting at the first selected cell. The range filled can be
 * narrowed by a range cutter (e.g. to keep pastes out of some columns); cells outside the model
 * are left out.
 */
public class ListEditorTablePasteHandler {

	private final ListEditor listEditor;
	@Nullable
	private final Function<LNTableCellRange, LNTableCellRange> rangeCutter;

	public ListEditorTablePasteHandler(@NotNull ListEditor listEditor) {
		this(listEditor, null);
	}

	public ListEditorTablePasteHandler(@NotNull ListEditor listEditor, @Nullable Function<LNTableCellRange, LNTableCellRange> rangeCutter) {
		this.listEditor = listEditor;
		this.rangeCutter = rangeCutter;
	}

	public ListEditor getListEditor() {
		return listEditor;
	}

	/** Pastes the clipboard's text; false if there was nothing to paste. */
	public boolean paste() {
		String text;
		try {
			text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
			return false;
		}
		return paste(text);
	}

	/** Pastes the text (tab separated cells, one row per line); false if nothing was pasted. */
	public boolean paste(@Nullable String text) {
		ListEditorModel model = listEditor.getModel();
		ListEditorSelection selection = listEditor.getSelection();
		if (text == null || text.isEmpty() || model == null || selection.getRangeCount() == 0) {
			return false;
		}
		String[] lines = text.split("\r?\n", -1);
		int lineCount = lines.length;
		if (lineCount > 0 && lines[lineCount - 1].isEmpty()) {
			lineCount--;
		}
		if (lineCount == 0) {
			return false;
		}
		int width = 0;
		for (int i = 0; i < lineCount; i++) {
			width = Math.max(width, lines[i].split("\t", -1).length);
		}
		LNTableCellRange selected = selection.getRangeAt(0);
		int firstRow = selected.getFirstRow();
		int firstColumn = selected.getFirstColumn();
		LNTableCellRange range = new LNTableCellRange(new LNTableCell(firstRow, firstColumn),
				new LNTableCell(firstRow + lineCount - 1, firstColumn + width - 1));
		if (rangeCutter != null) {
			range = rangeCutter.apply(range);
		}
		boolean pasted = false;
		for (int row = range.getFirstRow(); row <= range.getLastRow() && row < model.getRowCount(); row++) {
			String[] cells = lines[row - firstRow].split("\t", -1);
			for (int column = range.getFirstColumn(); column <= range.getLastColumn() && column < model.getColumnCount(); column++) {
				int index = column - firstColumn;
				if (index < cells.length) {
					model.setValue(row, column, cells[index]);
					pasted = true;
				}
			}
		}
		return pasted;
	}
}
