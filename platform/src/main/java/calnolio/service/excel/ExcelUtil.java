package calnolio.service.excel;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.i18n.UITextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names of cells in A1 notation and errors tied to cells.
 */
public final class ExcelUtil {

	private ExcelUtil() {
	}

	/** The letters of the column (0: "A", 26: "AA"). */
	@NotNull
	public static String getColumnName(int columnIndex) {
		StringBuilder name = new StringBuilder();
		for (int n = columnIndex + 1; n > 0; n = (n - 1) / 26) {
			name.insert(0, (char) ('A' + (n - 1) % 26));
		}
		return name.toString();
	}

	/** The column of the sheet, e.g. "Sheet1!B". */
	@NotNull
	public static String getColumnName(@Nullable String sheetName, int columnIndex) {
		return sheetName == null ? getColumnName(columnIndex) : sheetName + "!" + getColumnName(columnIndex);
	}

	/** The number of the row as shown (row 0 is "1"). */
	@NotNull
	public static String getRowName(int rowIndex) {
		return Integer.toString(rowIndex + 1);
	}

	/** The row of the sheet, e.g. "Sheet1!5". */
	@NotNull
	public static String getRowName(@Nullable String sheetName, int rowIndex) {
		return sheetName == null ? getRowName(rowIndex) : sheetName + "!" + getRowName(rowIndex);
	}

	/** The cell's name, e.g. "B3". */
	@NotNull
	public static String getCellName(int rowIndex, int columnIndex) {
		return getCellName(rowIndex, columnIndex, false);
	}

	/** The cell's name; absolute gives "$B$3". */
	@NotNull
	public static String getCellName(int rowIndex, int columnIndex, boolean absolute) {
		String marker = absolute ? "$" : "";
		return marker + getColumnName(columnIndex) + marker + getRowName(rowIndex);
	}

	/** The cell's name with its sheet, e.g. "Sheet1!B3". */
	@NotNull
	public static String getCellName(@Nullable String sheetName, int rowIndex, int columnIndex) {
		String cellName = getCellName(rowIndex, columnIndex);
		return sheetName == null ? cellName : sheetName + "!" + cellName;
	}

	@NotNull
	public static String getCellName(@NotNull ExcelCell cell) {
		return getCellName(cell.getSheet().getName(), cell.getRowIndex(), cell.getColumnIndex());
	}

	/** An error with the message, naming the cell it happened at. */
	@NotNull
	public static ExcelException buildException(@NotNull ExcelCell cell, @NotNull Data message) {
		return new ExcelException(UITextBlock.GLOBAL(getCellName(cell) + ": " + message), cell);
	}

	/** An error with the message, naming the cell (e.g. "Sheet1!B3") it happened at. */
	@NotNull
	public static ExcelException buildException(@NotNull String cellName, @NotNull Data message) {
		return new ExcelException(UITextBlock.GLOBAL(cellName + ": " + DisplayDataFormatContextManager.toDisplayString(message)));
	}

	/** An error with the cause's message, naming the cell (e.g. "Sheet1!B3") it happened at. */
	@NotNull
	public static ExcelException buildException(@NotNull String cellName, @NotNull Throwable cause) {
		ExcelException exception = new ExcelException(UITextBlock.GLOBAL(cellName + ": " + message(cause)));
		exception.initCause(cause);
		return exception;
	}

	private static Data message(Throwable cause) {
		return cause instanceof ExcelException ? ((ExcelException) cause).getMessageData()
				: UITextBlock.GLOBAL(String.valueOf(cause.getMessage()));
	}

	/** An error with the cause's message, naming the cell it happened at. */
	@NotNull
	public static ExcelException buildException(@NotNull ExcelCell cell, @NotNull Throwable cause) {
		ExcelException exception = buildException(cell, message(cause));
		exception.initCause(cause);
		return exception;
	}
}
