package calnolio.plaf.jre.service.excel;

import java.io.File;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.List;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.time.point.Date;
import ln.base_data.uri.FileURI;
import ln.base_data.uri.URIPath;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for Excel files on this platform: file URIs, cell names in A1 notation ("$" marks an
 * absolute row or column), dates and error messages.
 */
public final class JREExcelUtil {

	private JREExcelUtil() {
	}

	@NotNull
	public static FileURI getFileURI(@NotNull File file) {
		return FileURI.valueOf(URIPath.parse(file.getAbsoluteFile().toURI().getPath()));
	}

	/**
	 * The column index of the letters ("A": 0, "AA": 26).
	 *
	 * @throws WrongCharacterException if the letters name no column of the version
	 */
	public static int parseColumn(@NotNull String letters, @NotNull ExcelVersion version) throws WrongCharacterException {
		String text = letters.startsWith("$") ? letters.substring(1) : letters;
		if (text.isEmpty()) {
			throw new WrongCharacterException("no column: '" + letters + "'");
		}
		int column = 0;
		for (char c : text.toUpperCase().toCharArray()) {
			if (c < 'A' || c > 'Z') {
				throw new WrongCharacterException("no column: '" + letters + "'");
			}
			column = column * 26 + (c - 'A' + 1);
			if (column > version.getMaxColumns()) {
				throw new WrongCharacterException("column out of range: '" + letters + "'");
			}
		}
		return column - 1;
	}

	/**
	 * The row index of the number ("1": 0).
	 *
	 * @throws WrongCharacterException if the number names no row of the version
	 */
	public static int parseRow(@NotNull String digits, @NotNull ExcelVersion version) throws WrongCharacterException {
		String text = digits.startsWith("$") ? digits.substring(1) : digits;
		if (text.isEmpty() || !text.chars().allMatch(Character::isDigit)) {
			throw new WrongCharacterException("no row: '" + digits + "'");
		}
		long row;
		try {
			row = Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new WrongCharacterException("row out of range: '" + digits + "'");
		}
		if (row < 1 || row > version.getMaxRows()) {
			throw new WrongCharacterException("row out of range: '" + digits + "'");
		}
		return (int) row - 1;
	}

	/**
	 * The row and column index of a cell name like "B3" or "$B$3".
	 *
	 * @throws WrongCharacterException if the text names no cell of the version
	 */
	@NotNull
	public static int[] parseCellName(@NotNull String cellName, @NotNull ExcelVersion version) throws WrongCharacterException {
		int split = rowStart(cellName);
		return new int[] { parseRow(cellName.substring(split), version), parseColumn(cellName.substring(0, split), version) };
	}

	private static int rowStart(String cellName) {
		int i = cellName.startsWith("$") ? 1 : 0;
		while (i < cellName.length() && Character.isLetter(cellName.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Whether the row of the cell name is relative (not marked with "$"). */
	public static boolean isRelativeRowReference(@NotNull String cellName, @NotNull ExcelVersion version) {
		int split = rowStart(cellName);
		return split >= cellName.length() || cellName.charAt(split) != '$';
	}

	/** Whether the column of the cell name is relative (not marked with "$"). */
	public static boolean isRelativeColumnReference(@NotNull String cellName, @NotNull ExcelVersion version) {
		return !cellName.startsWith("$");
	}

	/**
	 * The date written as "TT.MM.JJJJ".
	 *
	 * @throws WrongCharacterException if the text is no such date
	 */
	@NotNull
	public static Date parseDate(@NotNull String text) throws WrongCharacterException {
		String[] parts = text.trim().split("\\.");
		if (parts.length != 3) {
			throw new WrongCharacterException("no date: '" + text + "'");
		}
		try {
			return Date.valueOf(LocalDate.of(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0])));
		} catch (NumberFormatException | DateTimeException e) {
			throw new WrongCharacterException("no date: '" + text + "'");
		}
	}

	/**
	 * The sheet of the workbook with the name.
	 *
	 * @throws ExcelException if there is none
	 */
	@NotNull
	public static ExcelSheet getExcelSheet(@NotNull ExcelWorkbook workbook, @NotNull String sheetName) throws ExcelException {
		ExcelSheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			throw new ExcelException(UITextBlock.GLOBAL("no sheet '" + sheetName + "'"));
		}
		return sheet;
	}

	/** The first sheet whose name the token matches (as keywords are matched); ExcelException where none does. */
	public static ExcelSheet getExcelSheet(@NotNull ExcelWorkbook workbook, @NotNull com.calnolio.lisa.util.Token token) throws ExcelException {
		for (int i = 0; i < workbook.getSheetCount(); i++) {
			ExcelSheet sheet = workbook.getSheet(i);
			if (token.contains(com.calnolio.lisa.util.Token.enhance(sheet.getName()))) {
				return sheet;
			}
		}
		throw new ExcelException(UITextBlock.GLOBAL("no sheet '" + token + "'"));
	}

	/** The title followed by one line with the message of each error. */
	@NotNull
	public static UITextBlock getMessage(@NotNull Data title, @NotNull List<? extends Throwable> errors) {
		StringBuilder text = new StringBuilder(String.valueOf(title));
		for (Throwable error : errors) {
			Object message = error instanceof ExcelException ? ((ExcelException) error).getMessageData() : error.getMessage();
			text.append("\n - ").append(message);
		}
		return UITextBlock.GLOBAL(text.toString());
	}
}
