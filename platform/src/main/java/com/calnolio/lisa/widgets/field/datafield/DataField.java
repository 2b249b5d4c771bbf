package com.calnolio.lisa.widgets.field.datafield;

import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNCellEditor;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.DataType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text field for a value of a data type, on its own or as the editor of table cells. Text that isn't a valid value
 * of the type is shown in red and keeps the last valid value.
 */
public class DataField extends PanelDataField implements LNCellEditor {

	private static final long serialVersionUID = 1L;

	public DataField(@NotNull UIContext uiContext, @NotNull DataType<?> dataType) {
		super(uiContext, dataType);
		setData(dataType.NIL());
	}

	/** A field for values of the user defined type: of its base type and within its constraint. */
	public DataField(@NotNull UIContext uiContext, @NotNull ln.base_data.other.UserDefinedDataType<?> dataType) {
		super(uiContext, dataType);
		setData(dataType.NIL());
	}

	@Override
	public JComponent getEditorComponent(@Nullable Object initialContent) {
		if (initialContent instanceof Data) {
			setData((Data<?>) initialContent);
		}
		return this;
	}

	@Nullable
	@Override
	public Object getCellEditorValue() {
		return getData();
	}
}
