/*
 * Table model for a currency-difference table that wraps a format model and a table model,
 * forwarding nearly every call to them while taking over the last row as a total row. For that row
 * it supplies its own values, a shared bold green format and a cell comment, and the
 * calculated-rate cell is filled and marked only when the entries share one transaction currency.
 * The setters for the display currencies, last month, calculated rate and mixed-currency flag hold
 * the state those overrides read, so they must be called before the last row is rendered or its
 * comment is requested.
 */
package com.calnolio.summa.client.misc.splitup.currencydifference;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.DataItem;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableEditingCellHandler;
import com.calnolio.lisa.widgets.table.LNTableFormatModel;
import com.calnolio.lisa.widgets.table.LNTableModel;
import com.calnolio.lisa.widgets.table.LNTableModelListener;
import com.calnolio.lisa.widgets.table.RowHeightContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Color;
import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

final class CurrencyDifferenceTableModel implements LNTableFormatModel, LNTableModel {
	/**
	 * Format for the whole total row, built once in the static block, shared by all instances and
	 * returned as is by getRowCellFormat.
	 */
	private static final LNCellFormat totalRowFormat = new LNCellFormat();

	static {
		totalRowFormat.setBackground(LNCellBackground.UNIQUE_GREEN);
		totalRowFormat.setBorderStyle(0, LNCellBorderStyle.BLACK);
		totalRowFormat.setBorderStyle(1, LNCellBorderStyle.BLACK);
		totalRowFormat.setForeground(Color.black);
		totalRowFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
	}

	private final LNTableFormatModel formatModel;
	private final LNTableModel tableModel;
	/**
	 * Supplies the indexes of the calculated-rate, end-rate and transaction display-currency
	 * columns that decide which total-row cells get special values.
	 */
	private final CurrencyDifferenceTableBuilder columnIndexes;

	/**
	 * True when the entries carry different transaction currencies; then the calculated rate is
	 * left empty, the transaction display-currency cell of the total row is blank, and no rate
	 * comment or red corner appears.
	 */
	private boolean mixedTransactionCurrencies;
	private DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
	private DisplayCurrencyTreeDataNode displayCurrency;
	/**
	 * Its last day names the first cell of the total row, so it must be set before that row is
	 * read.
	 */
	private Month lastMonth;
	private DoubleNumber calculatedRate;

	CurrencyDifferenceTableModel(LNTableFormatModel formatModel, LNTableModel tableModel, CurrencyDifferenceTableBuilder columnIndexes) {
		this.formatModel = formatModel;
		this.tableModel = tableModel;
		this.columnIndexes = columnIndexes;
	}

	/**
	 * Listeners are registered on the format model only, not on the wrapped table model.
	 */
	@Override
	public void addTableModelListener(LNTableModelListener listener) {
		formatModel.addTableModelListener(listener);
	}

	@Override
	public void removeTableModelListener(LNTableModelListener listener) {
		formatModel.removeTableModelListener(listener);
	}

	@Override
	public double getColumnAdjustingWeight(int column) {
		return formatModel.getColumnAdjustingWeight(column);
	}

	@Override
	public void setColumnAdjustingWidth(int column, double width) {
		formatModel.setColumnAdjustingWidth(column, width);
	}

	@Override
	public int getRowHeight(int row, UIScaleContext context) {
		return formatModel.getRowHeight(row, context);
	}

	@Override
	public void setRowHeight(int row, int height) {
		formatModel.setRowHeight(row, height);
	}

	@Override
	public void setRowHeight(RowHeightContainer[] arr) {
		formatModel.setRowHeight(arr);
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext context) {
		return formatModel.getColumnWidth(column, context);
	}

	@Override
	public void setColumnWidth(int column, int width) {
		formatModel.setColumnWidth(column, width);
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] arr) {
		formatModel.setColumnWidth(arr);
	}

	@Override
	public LNCellFormat getCellFormat(int row, int col, boolean isLabelRow) {
		// When the wrapped model returns no format, a new default format is used, so result is
		// never null and can be adjusted below.
		LNCellFormat cellFormat = formatModel.getCellFormat(row, col, isLabelRow);
		LNCellFormat result = cellFormat != null ? cellFormat.cloneFormat() : new LNCellFormat();

		// Covers every row except the total row, including row -1; with five rows, rows -1 to 3
		// get a white background and row 4 takes the else branch.
		if (row < getRowCount() - 1) {
			result.setBackground(LNCellBackground.UNIQUE_WHITE);

			// last column in bold
			if (col == getColumnCount() - 1 && row != -1) {
				result.setFont(LookAndFeel.FONT_STANDARD_BOLD);
			}
		} else {
			result.setFont(LookAndFeel.FONT_STANDARD_BOLD);

			// Mark the calculated rate with a red corner if all entries share a single transaction currency
			if (tableModel.getDataItem(row, col) instanceof DoubleNumber && !mixedTransactionCurrencies && col == columnIndexes.getCalculatedRateColumn()) {
				result.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
			}
		}

		return result;
	}

	@Override
	public LNCellFormat getColumnCellFormat(int column, boolean isLabelRow) {
		return formatModel.getColumnCellFormat(column, isLabelRow);
	}

	@Override
	public LNCellFormat getRowCellFormat(int row) {
		LNCellFormat cellFormat = formatModel.getRowCellFormat(row);
		// The wrapped model is still queried for every row, but for the last row its result is
		// replaced by the static totalRowFormat.
		return row == getRowCount() - 1 ? totalRowFormat : cellFormat;
	}

	@Override
	public int getResizeColumnIndex(int col) {
		return formatModel.getResizeColumnIndex(col);
	}

	@Override
	public void addTableEditingCellHandler(LNTableEditingCellHandler handler) {
		tableModel.addTableEditingCellHandler(handler);
	}

	@Override
	public void removeTableEditingCellHandler(LNTableEditingCellHandler handler) {
		tableModel.removeTableEditingCellHandler(handler);
	}

	@Override
	public void getSpanning(int col, int row, Dimension dim) {
		tableModel.getSpanning(col, row, dim);
	}

	@Override
	public LNTableCellType getCellType(int row, int col) {
		return tableModel.getCellType(row, col);
	}

	@Override
	public int getColumnLabelRowCount() {
		return tableModel.getColumnLabelRowCount();
	}

	@Override
	public int getRowLabelColumnCount() {
		return tableModel.getRowLabelColumnCount();
	}

	@Override
	public Object getDataItem(int row, int column) {
		// The total row is the last row; its cells come from getTotalRowValue instead of the
		// wrapped model.
		if (isLastRow(row)) {
			return getTotalRowValue(column);

		} else {
			return tableModel.getDataItem(row, column);
		}
	}

	@Override
	public void setDataItems(DataItem[] items) {
		tableModel.setDataItems(items);
	}

	@Override
	public String getCellComment(int row, int column, boolean arg2) {
		// Only the calculated-rate cell of the total row gets its own comment, and only with a
		// single transaction currency; both display currencies must be set by then. The text says
		// the rate was computed as the quotient of the %1 and %2 values, with %1 and %2 filled by
		// the names of those two currencies.
		if (row == getRowCount() - 1 && column == columnIndexes.getCalculatedRateColumn() && !mixedTransactionCurrencies) {
			return DisplayDataFormatContextManager.toDisplayString(
					UIText.textDE("Kurs als Quotient aus %1- und %2-Wert errechnet")
							.param("%1", displayCurrencyOfTransactionCurrency.getNameData())
							.param("%2", displayCurrency.getNameData())
							.build()
			);
		}

		return tableModel.getCellComment(row, column, arg2);
	}

	@NotNull
	@Override
	public Data getToolTip(int row, int column, boolean b) {
		return tableModel.getToolTip(row, column, b);
	}

	@Override
	public Symbol getSymbol(int row, int column) {
		return tableModel.getSymbol(row, column);
	}

	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public Object getColumnLabel(int col, int row) {
		return tableModel.getColumnLabel(col, row);
	}

	@Override
	public Object getRowLabel(int row, int col) {
		return tableModel.getRowLabel(row, col);
	}

	@Override
	public boolean isBreakableAfterColumn(int col) {
		return tableModel.isBreakableAfterColumn(col);
	}

	@Override
	public boolean isBreakableAfterRow(int row) {
		return tableModel.isBreakableAfterRow(row);
	}

	@Override
	public void localeChanged() {
		tableModel.localeChanged();
	}

	public void setDisplayCurrencyOfTransactionCurrency(DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency) {
		this.displayCurrencyOfTransactionCurrency = displayCurrencyOfTransactionCurrency;
	}

	public void setDisplayCurrency(DisplayCurrencyTreeDataNode displayCurrency) {
		this.displayCurrency = displayCurrency;
	}

	public void setLastMonth(Month lastMonth) {
		this.lastMonth = lastMonth;
	}

	public void setCalculatedRate(DoubleNumber calculatedRate) {
		this.calculatedRate = calculatedRate;
	}

	public void setContainsAtLeastTwoCurrencyDifferenceEntriesWithDifferentTransactionCurrencies(boolean mixedTransactionCurrencies) {
		this.mixedTransactionCurrencies = mixedTransactionCurrencies;
	}

	private boolean isLastRow(int row) {
		return row == getRowCount() - 1;
	}

	private Object getTotalRowValue(int column) {
		// Column 0 is tested first and shows the name of the last day of lastMonth; the other
		// columns are matched against the builder's indexes in the order below.
		if (column == 0) {
			return lastMonth.getLastDay().getName();

		} else if (column == columnIndexes.getEndRateColumn()) {
			return null;

		} else if (mixedTransactionCurrencies && column == columnIndexes.getDisplayCurrencyOfTransactionColumn()) {
			return null;

		} else if (column == columnIndexes.getCalculatedRateColumn()) {
			return mixedTransactionCurrencies ? null : calculatedRate;

		} else {
			// Any other column shows the wrapped model's own value for the last row.
			return tableModel.getDataItem(getRowCount() - 1, column);
		}
	}
}
