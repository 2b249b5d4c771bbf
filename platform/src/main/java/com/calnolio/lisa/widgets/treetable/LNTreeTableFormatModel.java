package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

/**
 * How a tree table looks: cell formats, column widths, row heights and node symbols.
 */
public interface LNTreeTableFormatModel {

	LNCellFormat getCellFormat(Object node, int column, boolean selected);

	/** The format of the node's whole row, drawn beneath its cell formats; null for none. */
	default LNCellFormat getRowFormat(Object node, boolean selected) {
		return null;
	}

	LNCellFormat getColumnLabelFormat(int row, int column, boolean selected);

	int getColumnWidth(int column, UIScaleContext scaleContext);

	/** Takes over widths the user dragged. */
	void setColumnWidth(ColumnWidthContainer[] widths);

	/** The share of spare width the column takes; 0 for none. */
	double getColumnAdjustingWeight(int column);

	int getRowHeight(Object node, boolean treeView, UIScaleContext scaleContext);

	/** Takes over heights the user dragged. */
	void setRowHeight(NodeHeightContainer[] heights);

	/** The symbol in front of the node; NIL for none. */
	Symbol getSymbol(Object node);

	/** Ends an edit in progress, keeping the value. */
	void commitEditing();

	void addTreeTableModelListener(LNTreeTableModelListener listener);

	void removeTreeTableModelListener(LNTreeTableModelListener listener);
}
