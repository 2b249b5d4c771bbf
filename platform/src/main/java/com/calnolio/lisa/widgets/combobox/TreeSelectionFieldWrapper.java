package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.table.LNCellEditorListener;
import com.calnolio.lisa.widgets.table.LNCellInfo;

import java.util.function.Function;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits table cells with a tree selection field whose nodes differ from what the cells hold: before the edit, the
 * conversion turns the cell (e.g. a stored key) into what the field shows. Everything else is the field's.
 */
public class TreeSelectionFieldWrapper extends SelectionField<TreeSelectionFieldTreePath> {

	private final TreeSelectionField selectionField;
	private final Function<LNCellInfo, LNCellInfo> conversion;

	/**
	 * @param conversion turns the edited cell into the cell the field edits; it may change the given cell and return
	 *                   it
	 */
	public TreeSelectionFieldWrapper(@NotNull TreeSelectionField selectionField, @NotNull Function<LNCellInfo, LNCellInfo> conversion) {
		super(selectionField.getModel());
		this.selectionField = selectionField;
		this.conversion = conversion;
	}

	/** The selection field. */
	@NotNull
	@Override
	public JComponent getJComponent() {
		return selectionField;
	}

	@NotNull
	public TreeSelectionField getSelectionField() {
		return selectionField;
	}

	@Override
	public JComponent getEditorComponent(@Nullable Object initialContent) {
		LNCellInfo converted = conversion.apply(new LNCellInfo(-1, -1, initialContent, null));
		return selectionField.getEditorComponent(converted == null ? initialContent : converted.getCellContent());
	}

	@Override
	public void startEditing(LNCellInfo cellInfo) {
		LNCellInfo converted = conversion.apply(cellInfo);
		selectionField.startEditing(converted == null ? cellInfo : converted);
	}

	@Nullable
	@Override
	public Object getCellEditorValue() {
		return selectionField.getCellEditorValue();
	}

	@Override
	public void setCellEditorListener(@Nullable LNCellEditorListener listener) {
		selectionField.setCellEditorListener(listener);
	}

	@Override
	public void commitEditing() {
		selectionField.commitEditing();
	}

	@Override
	public void abortEditing() {
		selectionField.abortEditing();
	}

	@Override
	public LNKeyStroke[] getReservedKeys() {
		return selectionField.getReservedKeys();
	}

	@Override
	public boolean isStartCellEditingOnCellSelecting(@Nullable Object cellValue) {
		return selectionField.isStartCellEditingOnCellSelecting(cellValue);
	}

	@Override
	public EditOnKeyInput isStartEditingOnKeyInput(char keyInput) {
		return selectionField.isStartEditingOnKeyInput(keyInput);
	}

	@Override
	public void setUsable(boolean usable) {
		selectionField.setUsable(usable);
	}

	@Override
	public boolean isUsable() {
		return selectionField.isUsable();
	}

	@Override
	public void setComponentWidthController(ComponentWidthController controller, ResizePosition position) {
		selectionField.setComponentWidthController(controller, position);
	}
}
