package calnolio.service.excel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to a cell: a sheet (or the sheet of the cell it is resolved from), a row and a
 * column. A row or column that isn't explicit is taken from the cell the reference is resolved
 * from, so a reference can name a whole row or column. Two references combine into one that
 * takes the row and the column from the one that gives it explicitly (their crossing).
 */
public final class ExcelCellReference {

	@Nullable
	private final String sheetName;
	private final int row;
	private final int column;
	private final boolean explicitRow;
	private final boolean explicitColumn;

	public ExcelCellReference(@Nullable String sheetName, int row, int column, boolean explicitRow, boolean explicitColumn) {
		this.sheetName = sheetName;
		this.row = row;
		this.column = column;
		this.explicitRow = explicitRow;
		this.explicitColumn = explicitColumn;
	}

	/** The crossing of the two references; the first one's sheet is taken. */
	public ExcelCellReference(@NotNull ExcelCellReference first, @NotNull ExcelCellReference second) {
		this(first.sheetName != null ? first.sheetName : second.sheetName,
			first.explicitRow || !second.explicitRow ? first.row : second.row,
			first.explicitColumn || !second.explicitColumn ? first.column : second.column,
			first.explicitRow || second.explicitRow, first.explicitColumn || second.explicitColumn);
	}

	@Nullable
	public String getSheetName() {
		return sheetName;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public boolean isExplicitRow() {
		return explicitRow;
	}

	public boolean isExplicitColumn() {
		return explicitColumn;
	}

	/**
	 * The cell referenced, resolved from the source cell.
	 *
	 * @throws ExcelException if the workbook has no sheet of the reference's name
	 */
	@NotNull
	public ExcelCell getTargetCell(@NotNull ExcelCell sourceCell) throws ExcelException {
		ExcelSheet sheet = sourceCell.getSheet();
		if (sheetName != null) {
			sheet = sheet.getWorkbook().getSheet(sheetName);
			if (sheet == null) {
				throw ExcelUtil.buildException(sourceCell, ln.base_data.i18n.UITextBlock.GLOBAL("no sheet '" + sheetName + "'"));
			}
		}
		return sheet.getOrCreateCell(explicitRow ? row : sourceCell.getRowIndex(),
			explicitColumn ? column : sourceCell.getColumnIndex());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExcelCellReference)) {
			return false;
		}
		ExcelCellReference other = (ExcelCellReference) o;
		return java.util.Objects.equals(sheetName, other.sheetName) && row == other.row && column == other.column
				&& explicitRow == other.explicitRow && explicitColumn == other.explicitColumn;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(sheetName, row, column, explicitRow, explicitColumn);
	}

	@Override
	public String toString() {
		String columnName = explicitColumn ? ExcelUtil.getColumnName(column) : "";
		String rowName = explicitRow ? ExcelUtil.getRowName(row) : "";
		return (sheetName == null ? "" : sheetName + "!") + columnName + rowName;
	}
}
