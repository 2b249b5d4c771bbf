package com.calnolio.lisa.excel.export;

import ln.base_data.Data;

/**
 * Something that can be written to an Excel sheet.
 */
public interface ExcelExportObject {

	/** Called once before the values are read. */
	void prepareExport();

	Data<?> getSheetName();
}
