package com.calnolio.sarah.shared.container.excel;

import calnolio.service.excel.ExcelUtil;
import com.calnolio.lisa.util.ImportParseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text of one sheet of a booking workbook, row by row, with the names of the file and the sheet.
 */
public class ExcelBESheetContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String excelFileName;
	@Nullable
	private final String name;
	private final List<List<String>> rows = new ArrayList<>();

	/**
	 * The sheets of a booking request as the Excel side sends it as text. Nothing in this code
	 * base writes that text, so its format is unknown here and every request is refused.
	 *
	 * @throws ImportParseException always, naming the missing format
	 */
	@NotNull
	public static List<ExcelBESheetContainer> createExcelSheetContainers(@NotNull String request) throws ImportParseException {
		throw new ImportParseException(UIText.DE("Das Format der Buchungsanfrage ist unbekannt; die Buchungen wurden nicht übernommen."));
	}

	public ExcelBESheetContainer(@Nullable String excelFileName, @Nullable String name) {
		this.excelFileName = excelFileName;
		this.name = name;
	}

	@Nullable
	public String getExcelFileName() {
		return excelFileName;
	}

	/** The sheet's name. */
	@Nullable
	public String getName() {
		return name;
	}

	public void addRow(@NotNull List<String> values) {
		rows.add(new ArrayList<>(values));
	}

	public int getRowCount() {
		return rows.size();
	}

	/** The width of the widest row. */
	public int getColumnCount() {
		int count = 0;
		for (List<String> row : rows) {
			count = Math.max(count, row.size());
		}
		return count;
	}

	/** The cell's text; "" for an empty cell or one outside the sheet. */
	@NotNull
	public String getValue(int row, int column) {
		if (row < 0 || row >= rows.size()) {
			return "";
		}
		List<String> values = rows.get(row);
		if (column < 0 || column >= values.size()) {
			return "";
		}
		String value = values.get(column);
		return value == null ? "" : value;
	}

	/** The row with the sheet, e.g. "Sheet1!5". */
	@NotNull
	public String getRowName(int row) {
		return ExcelUtil.getRowName(name, row);
	}

	/** The cell with the sheet, e.g. "Sheet1!B3". */
	@NotNull
	public String getCellName(int row, int column) {
		return ExcelUtil.getCellName(name, row, column);
	}
}
