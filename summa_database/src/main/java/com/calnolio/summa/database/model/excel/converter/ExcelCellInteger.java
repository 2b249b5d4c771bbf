package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Zelle einer Excel-Zeile, die ein Integer enthält.
 */
class ExcelCellInteger extends ExcelCell {

	/**
	 * Das eigentliche Integer, das nur einmal gefunden und dann hier
	 * gespeichert wird
	 */
	private int value;

	/**
	 * Konstruktor der sich direkt aus dem Excel einliest.
	 *
	 * @param row      Zeile
	 * @param column    Spalte
	 * @param container  Eingelesener Excel-Sheet-Table
	 * @throws ImportParseException wenn sich ein Fehler im Excel-File
	 *                              befindet
	 */
	public ExcelCellInteger(int row, int column,
			ExcelBESheetContainer container) throws ImportParseException {
		// The sheet is read right away, so a malformed number makes the constructor throw
		// ImportParseException and no cell object is created.
		super(row, column);
		value = parseInteger(container, row, column);
	}

	/**
	 * Konstruktor für ein manuell erstelltes Objekt
	 * @param row  Zeile
	 * @param column Spalte
	 * @param value  Integer, das in dieser Spalte und Zeile der Excel-Table
	 *               enthalten sein soll.
	 */
	public ExcelCellInteger(int row, int column, int value) {
		super(row, column);

		this.value = value;
	}

	/**
	 * Der einmalig eingelesene Wert, der nur hier gespeichert wird
	 * @return der Wert, der in dieser Spalte vorhanden ist
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Parst aus dem Excel-Table den Wert aus der angegebenen Zeile und
	 * Spalte als Integer
	 * @param container Excel-Table, aus welcher das Integer gelesen
	 *                                wird
	 * @param row      Zeilenindex
	 * @param column    Spaltenindex
	 * @throws ImportParseException wenn sich ein Fehler im Excel-File
	 *                              befindet
	 * @return Wert als Integer, 0 bei leerer Zelle
	 */
	public static int parseInteger(ExcelBESheetContainer container,
			int row, int column) throws ImportParseException {
		String valueStr = container.getValue(row, column);

		try {
			// An empty cell yields 0, so afterwards a blank cell and an explicit "0" cannot be
			// told apart.
			if (valueStr.length() == 0) {
				return 0;
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		int value = 0;
		try {
			// Integer.parseInt takes only plain decimal text with an optional sign. Text such as
			// "1.0", " 5" with spaces, or anything above 2147483647 ends in the
			// ImportParseException below, which names the cell and quotes the raw text.
			value = Integer.parseInt(valueStr);
		} catch (NumberFormatException e) {
			throw new ImportParseException(
					UIText.textDE("%1: Fehler beim Einlesen der Zahl '%2'").
							param("%1", (Data) Text.safeValueOf(
									container.getCellName(row, column))).
							param("%2", (Data) Text.safeValueOf(valueStr)).build(),
					e);
		}
		return value;
	}

	/**
	 * Reicht die übergebene NumberFormatException unverändert durch
	 * @param nfe NumberFormatException
	 * @return NumberFormatException
	 */
	private static NumberFormatException passThrough(final NumberFormatException nfe) {
		return nfe;
	}

}
