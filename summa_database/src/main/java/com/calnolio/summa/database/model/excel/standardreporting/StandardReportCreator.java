package com.calnolio.summa.database.model.excel.standardreporting;

import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelWorkbook;

/**
 * Interface defines implementation for creating different Excel-Files from a Standard-Report.<br>
 *
 */
public interface StandardReportCreator
{

	/**
	 * Fills the {@code reportWorkbook} by content from the {@code reportDataContainer} with implementing classes.
	 *
	 * @param reportWorkbook
	 *            The Workbook to be filled
	 * @param reportDataContainer
	 *            Container with data to write
	 * @throws ExcelException
	 *             if exception occurs while filling
	 */
	void fillReport(ExcelWorkbook reportWorkbook, StandardReportContainer reportDataContainer) throws ExcelException;

}
