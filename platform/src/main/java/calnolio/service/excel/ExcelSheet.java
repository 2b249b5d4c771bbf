package calnolio.service.excel;

/**
 * A sheet of a workbook.
 */
public interface ExcelSheet {

	String getName();

	/** The place of the sheet in its workbook, from 0. */
	int getSheetIndex();

	ExcelWorkbook getWorkbook();

	/** The number of rows up to the last row with a cell. */
	int getRowCount();

	ExcelRow getOrCreateRow(int rowIndex);

	default ExcelCell getOrCreateCell(int rowIndex, int columnIndex) {
		return getOrCreateRow(rowIndex).getOrCreateCell(columnIndex);
	}

	boolean isEmptyRow(int rowIndex);

	boolean containsCell(int rowIndex, int columnIndex);

	/** Whether the sheet is hidden so that the user can't show it. */
	boolean isVeryHidden();

	/** Sets the width of the column in pixels. */
	void setColumnWidth(int columnIndex, int width);

	/** Inserts empty rows before the row; the rows below move down. */
	default void insertRows(int rowIndex, int count) throws ExcelException {
		insertRows(rowIndex, count, false);
	}

	/** Like insertRows; copyFormat gives the new rows the format of the row above. */
	void insertRows(int rowIndex, int count, boolean copyFormat) throws ExcelException;

	/**
	 * Inserts empty columns before the column; the columns right of it move right. copyFormat
	 * gives the new cells the format of the cells left of them.
	 */
	void insertColumns(int columnIndex, int count, boolean copyFormat) throws ExcelException;

	/** Removes the column; the columns right of it move left. */
	void removeColumn(int columnIndex) throws ExcelException;

	/** Removes the row; the rows below move up. */
	void removeRow(int rowIndex) throws ExcelException;

	/** Copies the cells of a column to another one (replacing its content). */
	void copyColumnTo(int sourceColumnIndex, int targetColumnIndex) throws ExcelException;

	ExcelPrintSetup getOrCreatePrintSetup();

	ExcelSheetHeader getOrCreateFooter();

	/** Keeps the rows above and the columns left of the given ones in view while scrolling. */
	void freeze(int rowCount, int columnCount);
}
