package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.report.AbstractSimpleTableReportCellHandler;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import org.jetbrains.annotations.NotNull;

/**
 * Types the cells of reports shown to users by the kind of their row key, so that numbers are
 * copied as numbers; all other cells are text.
 */
public class UserSimpleTableReportCellHandler extends AbstractSimpleTableReportCellHandler {

	@NotNull
	@Override
	public LNTableCellType getCellType(Object rowKey, Object columnKey) {
		if (rowKey instanceof Integer || rowKey instanceof Long || rowKey instanceof Short) {
			return LNTableCellType.INTEGER_CELL_TYPE;
		}
		if (rowKey instanceof Number) {
			return LNTableCellType.DOUBLE_CELL_TYPE;
		}
		return super.getCellType(rowKey, columnKey);
	}
}
