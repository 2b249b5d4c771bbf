package com.calnolio.lisa.widgets.table;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a Swing table edit a cell with an {@link LNCellEditor}. The table's stop and cancel requests go to the editor,
 * and the editor's commit and abort end the table's edit; an editor that ends the edit while it is being started (a
 * dialog editor, for instance) has that outcome applied once the table has taken up the edit.
 */
public final class LNCellEditorTableAdapter extends AbstractCellEditor implements TableCellEditor {

	private final LNCellEditor editor;
	private final LNCellFormat format;
	/** Whether the editor is being started; outcomes reported meanwhile are applied later. */
	private boolean starting;
	/** Whether the current edit has ended. */
	private boolean finished = true;

	private final LNCellEditorListener listener = new LNCellEditorListener() {
		@Override
		public void editingCommited() {
			end(true);
		}

		@Override
		public void editingAborted() {
			end(false);
		}
	};

	public LNCellEditorTableAdapter(@NotNull LNCellEditor editor, @Nullable LNCellFormat format) {
		this.editor = editor;
		this.format = format;
	}

	@NotNull
	public LNCellEditor getEditor() {
		return editor;
	}

	@Override
	public boolean isCellEditable(EventObject event) {
		if (!editor.isUsable()) {
			return false;
		}
		if (event instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) event;
			if (mouseEvent.getClickCount() >= 2) {
				return true;
			}
			if (event.getSource() instanceof JTable) {
				JTable table = (JTable) event.getSource();
				int row = table.rowAtPoint(mouseEvent.getPoint());
				int column = table.columnAtPoint(mouseEvent.getPoint());
				return row >= 0 && column >= 0 && editor.isStartCellEditingOnCellSelecting(table.getValueAt(row, column));
			}
			return false;
		}
		if (event instanceof KeyEvent) {
			KeyEvent keyEvent = (KeyEvent) event;
			return keyEvent.getKeyChar() != KeyEvent.CHAR_UNDEFINED
					&& editor.isStartEditingOnKeyInput(keyEvent.getKeyChar()) != LNCellEditor.EditOnKeyInput.NO_EDITING;
		}
		return true;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		finished = false;
		starting = true;
		try {
			editor.setCellEditorListener(listener);
			JComponent component = editor.getEditorComponent(value);
			editor.startEditing(new LNCellInfo(row, column, value, format));
			// one that shows nothing for the value (a dialog editor on the empty row) still edits: the table drops an edit without a component
			return component != null ? component : new JLabel();
		} finally {
			starting = false;
		}
	}

	@Override
	public Object getCellEditorValue() {
		return editor.getCellEditorValue();
	}

	@Override
	public boolean stopCellEditing() {
		if (finished) {
			return true;
		}
		editor.commitEditing();
		return finished;
	}

	@Override
	public void cancelCellEditing() {
		if (finished) {
			return;
		}
		editor.abortEditing();
		if (!finished) {
			end(false);
		}
	}

	private void end(boolean commit) {
		if (finished) {
			return;
		}
		finished = true;
		if (starting) {
			// the table registers for the edit's end only after the editor component has been made
			SwingUtilities.invokeLater(() -> fire(commit));
		} else {
			fire(commit);
		}
	}

	private void fire(boolean commit) {
		if (commit) {
			fireEditingStopped();
		} else {
			fireEditingCanceled();
		}
	}
}
