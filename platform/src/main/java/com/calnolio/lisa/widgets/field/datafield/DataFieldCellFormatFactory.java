package com.calnolio.lisa.widgets.field.datafield;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.DataType;
import ln.base_data.other.UserDefinedDataType;

import org.jetbrains.annotations.NotNull;

/**
 * Cell formats and cell types for table cells holding values of a data type.
 */
public final class DataFieldCellFormatFactory {

	private static final Map<DataType<?>, LNTableCellType> CELL_TYPES = new ConcurrentHashMap<>();

	private DataFieldCellFormatFactory() {
	}

	/** An editable format: the values are edited in a data field of the type. */
	@NotNull
	public static LNCellFormat getCellFormat(@NotNull UIContext uiContext, @NotNull DataType<?> dataType) {
		LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		format.setCellEditor(new DataField(uiContext, dataType));
		return format;
	}

	/** A format for values of the type that can't be edited. */
	@NotNull
	public static LNCellFormat getNonEditableCellFormat(@NotNull UserDefinedDataType<?> dataType) {
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	}

	/** The cell type of the values of the data type (one per type), for copy and paste among such cells. */
	@NotNull
	public static LNTableCellType getCellType(@NotNull DataType<?> dataType) {
		return CELL_TYPES.computeIfAbsent(dataType, type -> new LNTableCellType("data:" + type.getClass().getName()));
	}
}
