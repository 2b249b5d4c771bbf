package calnolio.service.excel;

import ln.base_data.Data;

/**
 * A cell of a sheet.
 */
public interface ExcelCell {

	ExcelSheet getSheet();

	int getRowIndex();

	int getColumnIndex();

	/** The name with the sheet, e.g. "Sheet1!B3". */
	default String getCellName() {
		return ExcelUtil.getCellName(this);
	}

	CellType getCellType();

	/** The value as text; "" for an empty cell; for a formula its result. */
	String getStringValue();

	/**
	 * The value as a number; 0 for an empty cell.
	 *
	 * @throws ExcelException if the cell holds no number
	 */
	double getDoubleValue() throws ExcelException;

	/** The point in time a date cell holds (a date, time or UTC value); NIL where it holds none. */
	ln.base_data.time.TimeStampData getTimeStampData();

	/** The formula without the leading '=', for formula cells. */
	String getFormulaString();

	void setCellFormula(String formula) throws ExcelException;

	/**
	 * Sets the value (text, number, data value, formula); where applyFormat is set, the cell
	 * gets the format the value's kind asks for.
	 */
	void setValue(Object value, boolean applyFormat) throws ExcelException;

	ExcelCellFormat getFormat();
}
