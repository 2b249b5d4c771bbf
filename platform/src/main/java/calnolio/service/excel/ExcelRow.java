package calnolio.service.excel;

/**
 * A row of a sheet; iterating gives the cells it holds, from left to right.
 */
public interface ExcelRow extends Iterable<ExcelCell> {

	ExcelSheet getSheet();

	int getRowIndex();

	/** The number of columns up to the last cell of the row. */
	int getColumnCount();

	ExcelCell getOrCreateCell(int columnIndex);

	/** Whether no cell of the row holds a value. */
	boolean isEmpty();

	boolean isZeroHeight();

	void setZeroHeight(boolean zeroHeight);

	/** Copies the cells and format of this row to the row with the index (replacing its content). */
	void copyTo(int targetRowIndex) throws ExcelException;
}
