package calnolio.service.excel;

import calnolio.plaf.jre.service.excel.format.ExcelDoubleDataFormat;

import com.calnolio.lisa.widgets.table.LNCellFormat;

/**
 * The format of a cell (font, alignment, borders, number format).
 */
public interface ExcelCellFormat {

	/** The format as a table cell format. */
	LNCellFormat convert();

	/** Takes over the table cell format. */
	void initBy(LNCellFormat format);

	void setDataFormat(ExcelDoubleDataFormat dataFormat);
}
