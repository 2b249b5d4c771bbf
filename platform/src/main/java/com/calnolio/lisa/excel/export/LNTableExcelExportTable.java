/*
 * Adapts a table widget to the export table interface. Counts, values and labels are read from the
 * table's model on every call. Formats, row heights and column widths come from its format model,
 * with defaults when the table has no format model. prepareExport commits a pending cell edit so
 * that the values read afterwards include it. Sizes are read with a scale factor of 1.0.
 */
package com.calnolio.lisa.excel.export;

import java.awt.Dimension;

import javax.swing.SwingConstants;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableFormatModel;
import com.calnolio.lisa.widgets.table.LNTableModel;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Exports what a table shows: its model's values and labels, with its formats, heights and widths.
 */
@SuppressWarnings("rawtypes")
public class LNTableExcelExportTable implements ExcelExportTable {

	/**
	 * A factor of 1.0, so the format model's row heights and column widths are read without UI
	 * scaling.
	 */
	private static final UIScaleContext NO_SCALING = new UIScaleContext(1.0);

	private final LNTable table;
	private final Data sheetName;

	public LNTableExcelExportTable(@NotNull LNTable table, @NotNull Data sheetName) {
		this.table = table;
		this.sheetName = sheetName;
	}

	/**
	 * The model is fetched on each call rather than kept in a field, so a model later set on the
	 * table is the one read.
	 */
	private LNTableModel model() {
		return table.getModel();
	}

	/** Takes over a value still being edited. */
	@Override
	public void prepareExport() {
		// Committing writes the editor's value into the model before the export reads it; without
		// an active edit there is nothing to take over.
		if (table.isEditing()) {
			table.commitCellEditing();
		}
	}

	@Override
	public Data<?> getSheetName() {
		return sheetName;
	}

	@Override
	public int getColumnCount() {
		return model().getColumnCount();
	}

	@Override
	public int getRowCount() {
		return model().getRowCount();
	}

	@Override
	public int getRowLabelColumnCount() {
		return model().getRowLabelColumnCount();
	}

	@Override
	public int getColumnLabelRowCount() {
		return model().getColumnLabelRowCount();
	}

	@Override
	public int getColumnSpanning(int row, int column) {
		// Starts at 1x1 so a model that leaves the dimension untouched yields a span of one.
		// Math.max raises a width of 0 or less to 1, so a model width of 0 exports as a single
		// column.
		Dimension spanning = new Dimension(1, 1);
		model().getSpanning(row, column, spanning);
		return Math.max(1, spanning.width);
	}

	@Override
	public Object getDataItem(int row, int column) {
		return model().getDataItem(row, column);
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return model().getColumnLabel(row, column);
	}

	@Override
	public Object getRowLabel(int row, int column) {
		return model().getRowLabel(row, column);
	}

	@Override
	public LNCellFormat getCellFormat(int row, int column) {
		LNTableFormatModel formatModel = table.getFormatModel();
		LNCellFormat format = formatModel == null ? null : formatModel.getCellFormat(row, column, false);
		// When there is no format model, or it has no format for the cell, a new left-aligned
		// format is used instead of null.
		return format != null ? format : new LNCellFormat(SwingConstants.LEFT, true);
	}

	@Override
	public int getRowHeight(int row) {
		LNTableFormatModel formatModel = table.getFormatModel();
		// Gives 0 when there is no format model; getColumnWidth below does the same.
		return formatModel == null ? 0 : formatModel.getRowHeight(row, NO_SCALING);
	}

	@Override
	public int getColumnWidth(int column) {
		LNTableFormatModel formatModel = table.getFormatModel();
		return formatModel == null ? 0 : formatModel.getColumnWidth(column, NO_SCALING);
	}
}
