package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.Usable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Edits the content of one table cell. The table asks for the editor component with the cell's content, then calls
 * {@link #startEditing(LNCellInfo)}; the editor reports the end of the edit to its {@link LNCellEditorListener}, and the
 * table then reads {@link #getCellEditorValue()}.
 * <p>
 * The defaults suit editors whose component holds the edited value itself: commit and abort are passed straight to
 * the listener.
 */
public interface LNCellEditor extends Usable {

	/** How a key typed on a selected, not yet edited cell starts the edit. */
	enum EditOnKeyInput {
		/** The key does not start an edit. */
		NO_EDITING,
		/** The edit starts and the typed character is passed to the editor component. */
		START_EDITING_WITH_SAME_CHAR,
		/** The edit starts; the typed character itself is dropped. */
		START_EDITING_WITH_UNDEFINED_CHAR
	}

	/**
	 * @param initialContent the content of the cell about to be edited
	 * @return the component that edits it, set up to show that content
	 */
	JComponent getEditorComponent(@Nullable Object initialContent);

	/** @return the value the edit produced */
	@Nullable
	Object getCellEditorValue();

	/** The listener that is told when the edit ends. The table sets it before each edit. */
	default void setCellEditorListener(@Nullable LNCellEditorListener listener) {
		LNCellEditorListeners.set(this, listener);
	}

	/** Called after {@link #getEditorComponent(Object)}, with the position and content of the edited cell. */
	default void startEditing(LNCellInfo cellInfo) {
		// the editor component already shows the content it was created with
	}

	/** Ends the edit, keeping its value. */
	default void commitEditing() {
		LNCellEditorListener listener = LNCellEditorListeners.get(this);
		if (listener != null) {
			listener.editingCommited();
		}
	}

	/** Ends the edit, dropping its value. */
	default void abortEditing() {
		LNCellEditorListener listener = LNCellEditorListeners.get(this);
		if (listener != null) {
			listener.editingAborted();
		}
	}

	/** @return the keys the editor handles itself while editing, which the table must not act on */
	default LNKeyStroke[] getReservedKeys() {
		return new LNKeyStroke[0];
	}

	/** @return whether selecting the cell starts editing at once */
	default boolean isStartCellEditingOnCellSelecting(@Nullable Object cellValue) {
		return false;
	}

	/** Printable characters start the edit and are typed into the editor; other keys do not. */
	default EditOnKeyInput isStartEditingOnKeyInput(char keyInput) {
		return keyInput >= ' ' && keyInput != 127 ? EditOnKeyInput.START_EDITING_WITH_SAME_CHAR : EditOnKeyInput.NO_EDITING;
	}
}
