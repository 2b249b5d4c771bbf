package calnolio.service.excel;

/**
 * A rectangle of cells of a sheet, from a first to a last row and column (all included).
 */
public final class ExcelCellRegion {

	private final ExcelSheet sheet;
	private final int firstRow;
	private final int firstColumn;
	private final int lastRow;
	private final int lastColumn;

	public ExcelCellRegion(ExcelSheet sheet, int firstRow, int firstColumn, int lastRow, int lastColumn) {
		this.sheet = sheet;
		this.firstRow = Math.min(firstRow, lastRow);
		this.firstColumn = Math.min(firstColumn, lastColumn);
		this.lastRow = Math.max(firstRow, lastRow);
		this.lastColumn = Math.max(firstColumn, lastColumn);
	}

	public ExcelSheet getSheet() {
		return sheet;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	/** The region in A1 notation, e.g. "B3:B7" ("$B$3:$B$7" with absolute references). */
	public String toA1Notation(boolean absolute) {
		return ExcelUtil.getCellName(firstRow, firstColumn, absolute) + ":" + ExcelUtil.getCellName(lastRow, lastColumn, absolute);
	}

	@Override
	public String toString() {
		return sheet.getName() + "!" + toA1Notation(false);
	}
}
