package calnolio.service.excel;

/**
 * The header or footer of the printed pages of a sheet, in three parts: 1 left, 2 center, 3
 * right.
 */
public interface ExcelSheetHeader {

	void setText(byte part, String text);

	/** Puts the page number ("page n of m") into the part. */
	void setPageCounter(byte part);
}
