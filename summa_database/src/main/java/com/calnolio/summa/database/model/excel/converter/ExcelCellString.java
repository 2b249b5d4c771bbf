package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

/**
 * Zelle einer Excel-Zeile, die einen beliebigen String enthält, wobei
 * die Zelle auch leer sein darf.
 */
class ExcelCellString extends ExcelCell {

	/**
	 * Der eigentliche String, der genau einmal eingelesen und dann hier
	 * gespeichert wird
	 */
	private String value;

	/**
	 * Konstruktor für ein manuell erstelltes Objekt
	 *
	 * @param row   Zeile
	 * @param column Spalte
	 * @param value  String, der in dieser Spalte und Zeile der Excel-Table
	 *               enthalten sein soll.
	 */
	public ExcelCellString(int row, int column, String value) {
		super(row, column);
		this.value = value;
	}

	/**
	 * Konstruktor der sich direkt aus dem Excel einliest
	 *
	 * @param row   Zeile
	 * @param column Spalte
	 * @param container Eingelesener Excel-Sheet-Table
	 */
	public ExcelCellString(int row, int column,
			ExcelBESheetContainer container) {
		super(row, column);
		// The raw sheet text is stored untrimmed, so a cell holding only spaces counts as having a
		// value.
		value = container.getValue(row, column);
	}

	/**
	 * Der einmalig eingelesene Wert, der nur hier gespeichert wird.
	 * @return der String, der in dieser Spalte enthalten ist
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Gibt zurück, ob die aktuelle Zelle einen Wert hat
	 *
	 * @return true : Wert wurde gefunden
	 *         false: Wert wurde nicht gefunden
	 */
	public boolean hasValue() {
		// Both null and "" count as no value. Whitespace-only text counts as a value.
		return (value != null) && (value.length() > 0);
	}
}
