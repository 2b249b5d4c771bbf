package com.calnolio.lisa.excel.export;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * A tree table to export: each shown node is a row, indented in the first column by its depth.
 */
public interface ExcelExportTree extends ExcelExportObject {

	Object getRoot();

	int getChildCount(Object node);

	Object getChild(Object node, int index);

	int getColumnSpanning(int row, int column);

	int getColumnLabelSpanning(int row, int column);

	int getColumnCount();

	int getColumnLabelRowCount();

	Object getDataItem(Object node, int column);

	Object getColumnLabel(int row, int column);

	int getColumnWidth(int column, UIScaleContext uiScaleContext);

	int getRowHeight(Object node, boolean customRendererHeight, UIScaleContext uiScaleContext);

	int getColumnLabelRowHeight(int row, UIScaleContext uiScaleContext);

	LNCellFormat getCellFormat(Object node, int column);

	LNCellFormat getColumnLabelFormat(int row, int column);

	boolean isRootVisible();

	/** Whether the node's children are left out. */
	boolean isCollapsed(Object node);
}
