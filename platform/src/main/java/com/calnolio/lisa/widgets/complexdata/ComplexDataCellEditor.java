package com.calnolio.lisa.widgets.complexdata;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellInfo;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits a table cell whose value is too complex to be typed in: editing opens a dialog for the value, and the value
 * chosen there is taken over (a cancelled dialog keeps the cell as it was).
 */
public abstract class ComplexDataCellEditor<T> implements LNCellEditor {

	private final UIContext uiContext;
	private boolean usable = true;
	@Nullable
	private T value;

	protected ComplexDataCellEditor(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}

	/** Shows the dialog for the value. */
	protected abstract ComplexDataResult<T> showDialog(UIContext context, @NotNull Data title, Mode mode, boolean deleteButtonVisible,
			T initialValue);

	/** The cell content as a value this editor takes over directly (e.g. one pasted in); null if it isn't one. */
	@Nullable
	protected abstract T getValidContent(Object content);

	/** The title of the dialog; none by default. */
	@NotNull
	protected Data getDialogTitle() {
		return Text.NIL;
	}

	public boolean isEmptyContent(@Nullable Object content) {
		return content == null;
	}

	/** What the cell shows for the content. */
	public Object getCellPaintContent(@Nullable Object content) {
		return content;
	}

	/** What the width of the cell's column is measured with. */
	public Object getPreferredWidthContent(@Nullable Object content) {
		return getCellPaintContent(content);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void startEditing(LNCellInfo cellInfo) {
		Object content = cellInfo.getCellContent();
		T direct = getValidContent(content);
		value = direct != null ? direct : (T) content;
		if (!usable) {
			return;
		}
		T initial = value;
		// the dialog opens once the editor is in place
		SwingUtilities.invokeLater(() -> {
			ComplexDataResult<T> result = showDialog(uiContext, getDialogTitle(), Mode.WRITE, !isEmptyContent(initial), initial);
			if (result == null || result.wasDialogCanceled()) {
				abortEditing();
			} else {
				value = result.getResult();
				commitEditing();
			}
		});
	}

	@Nullable
	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
