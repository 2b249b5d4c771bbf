package calnolio.service.excel;

/**
 * How a sheet is printed.
 */
public interface ExcelPrintSetup {

	void setPrintArea(int firstRow, int firstColumn, int lastRow, int lastColumn);

	/** Sets a margin in centimeters; the side is 1 (left), 2 (right), 3 (top) or 4 (bottom). */
	void setMargin(byte side, double centimeters);

	void setFooterMargin(double centimeters);

	/** Rows printed on the top of every page. */
	void setPrintRepeatingRows(int firstRow, int lastRow);

	void setAutobreaks(boolean autobreaks);

	/** The number of pages the sheet is fit into, vertically. */
	void setPrintFitHeight(int pages);

	/** The number of pages the sheet is fit into, horizontally. */
	void setPrintFitWidth(int pages);

	void setPrintLandscape(boolean landscape);
}
