package calnolio.service.excel;

/**
 * A workbook: an Excel file's sheets.
 */
public interface ExcelWorkbook {

	int getSheetCount();

	ExcelSheet getSheet(int index);

	/**
	 * The sheet with the name.
	 *
	 * @throws ExcelException if there is none
	 */
	ExcelSheet getSheet(String name) throws ExcelException;

	boolean containsSheet(String name);

	String getSheetName(int index);

	/** Adds a new empty sheet with the name after the others. */
	ExcelSheet appendSheet(String name) throws ExcelException;

	ExcelVersion getWorkbookExcelVersion();

	/** Whether the formulas are to be computed again when the file is opened. */
	void setForceFormulaRecalculation(boolean force);

	ExcelFormulaFactory getFormulaFactory();

	/** Lets go of the file's content. */
	void close();
}
