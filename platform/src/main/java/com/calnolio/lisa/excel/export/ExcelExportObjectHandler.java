package com.calnolio.lisa.excel.export;

/**
 * Gives what is exported to Excel.
 */
@FunctionalInterface
public interface ExcelExportObjectHandler {

	ExcelExportObject getExcelExportObject();
}
