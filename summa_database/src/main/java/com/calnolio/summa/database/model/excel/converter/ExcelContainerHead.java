package com.calnolio.summa.database.model.excel.converter;

/**
 * Container, welcher alle allgemeinen Daten enthält, die die gesamte
 * Excel-Datei betreffen
 *
 */
class ExcelContainerHead {

	/**
	 * Der Generator, mit welchem der Container angelegt wird
	 */
	private ExcelContainerGenerator generator;

	/**
	 * Name der Excel-Datei
	 */
	private String fileName;

	/**
	 * Name des Sheets, welches verarbeitet werden soll
	 */
	private String sheetName;

	/**
	 * Startzeile, ab welcher verarbeitet werden soll
	 */
	private int startRow;

	/**
	 * Der Name der Transaktion
	 */
	private ExcelCellString name;

	/**
	 * Die Beschreibung dieses BE
	 */
	private ExcelCellString description;

	/**
	 * Zeitlevel, in welchem der BE gebucht werden soll
	 */
	private ExcelCellString timeLevel;

	/**
	 * Bewertungsstufe, in welcher der BE gebucht werden soll
	 */
	private ExcelCellString valuationLevel;

	/**
	 * Option, ob die Einträge automatisch storniert werden sollen
	 * oder nicht
	 */
	private ExcelCellBoolean autoStorno;

	/**
	 * Buchungs- oder Konsolidierungskreis
	 */
	private ProfitCenterExcelCellString financialArea;

	/**
	 * Buchungsbetrag
	 */
	private ExcelCellDouble amount;

	/**
	 * Buchungstag
	 */
	private ExcelCellDay day;

	/**
	 * Transaktionswährung, mit der gebucht werden soll
	 */
	private ExcelCellString transactionCurrency;

	/**
	 * Header-Datencontainer
	 * @param fileName         - FileName, des eingelesenen Files
	 * @param sheetName        - Name des Sheets
	 * @param start            - Startzeile
	 */
	ExcelContainerHead(String fileName, String sheetName, int start) {
		// Only file, sheet and start row are set here. Every other field stays null, and its
		// getter returns null, until its setter runs.
		this.fileName = fileName;
		this.sheetName = sheetName;
		this.startRow = start;
	}

	/**
	 * Der Generator, mit welchem der Header angelegt wurde
	 */
	ExcelContainerGenerator getGenerator() {
		// Returns null until setGenerator has been called.
		return generator;
	}

	void setGenerator(
			ExcelContainerGenerator generator) {
		this.generator = generator;
	}

	/**
	 * Gibt den FileName der Excel-Datei zurück
	 *
	 * @return Name der Excel-Datei
	 */
	String getFileName() {
		return fileName;
	}

	/** @return Name Excel-Tabellenblatt. */
	String getSheetName() {
		return sheetName;
	}

	/**
	 * Gibt die Startzeile der Excel-Datei zurück, welche verarbeitet
	 * werden soll
	 *
	 * @return Startzeile der Excel-Datei, welche verarbeitet werden soll
	 */
	int getStartRow() {
		return startRow;
	}

	/**
	 * Gibt den Namen der Excel-Datei zurück
	 *
	 * @return Name der Excel-Datei
	 */
	ExcelCellString getName() {
		return name;
	}

	/**
	 * Gibt die Beschreibung der Booking Definition zurück, welche den
	 * gesamten Business Event Generator (Journal Update) beschreibt
	 * @return Beschreibung der Booking Definition
	 */
	ExcelCellString getDescription() {
		return description;
	}

	/**
	 * Gibt das Zeitlevel an, mit dem der Business Event ausgeführt
	 * werden soll
	 *
	 * @return Zeitlevel
	 */
	ExcelCellString getTimeLevel() {
		return timeLevel;
	}

	/**
	 * Gibt die Bewertungsstufe zurück, mit der der Business Event
	 * ausgeführt werden soll
	 *
	 * @return Bewertungslevel
	 */
	ExcelCellString getValuationLevel() {
		return valuationLevel;
	}

	/**
	 * Gibt an, ob diese Transaktion automatisch storniert werden
	 * soll
	 *
	 * @return ob diese Transaktion automatisch storniert werden soll
	 */
	ExcelCellBoolean getAutoStorno() {
		return autoStorno;
	}

	/**
	 * Gibt den Buchungs- beziehungsweise Konsolidierungskreis zurück
	 *
	 * @return Buchungs- beziehungsweise Konsolidierungskreis
	 */
	ProfitCenterExcelCellString getFinancialArea() {
		return financialArea;
	}

	/**
	 * @return the amount
	 */
	ExcelCellDouble getAmount() {
		return amount;
	}

	/**
	 * @return the day
	 */
	ExcelCellDay getDay() {
		return day;
	}

	/**
	 * @return Transaktionswährung
	 */
	ExcelCellString getTransactionCurrency() {
		return transactionCurrency;
	}

	/**
	 * Der Name der Booking Definition der Excel-Datei setzen
	 *
	 * @param name Name der Booking Definition der Excel-Datei
	 */
	void setName(ExcelCellString name) {
		this.name = name;
	}

	/**
	 * Beschreibung der Booking Definition setzen
	 * @param description Beschreibung der Booking Definition
	 */
	void setDescription(ExcelCellString description) {
		this.description = description;
	}

	/**
	 * Zeitlevel, mit dem der Business Event ausgeführt werden soll
	 *
	 * @param timeLevel Zeitlevel
	 */
	void setTimeLevel(ExcelCellString timeLevel) {
		this.timeLevel = timeLevel;
	}

	/**
	 * Buchungs- bzw. Konsolidierungskreis setzen
	 *
	 * @param financialArea Buchungs- bzw. Konsolidierungskreis
	 */
	void setFinancialArea(
			ProfitCenterExcelCellString financialArea) {
		this.financialArea = financialArea;
	}

	/**
	 * Bewertungsstufe, mit der der Business Event ausgeführt werden soll
	 *
	 * @param valuationLevel Bewertungsstufe
	 */
	void setValuationLevel(ExcelCellString valuationLevel) {
		this.valuationLevel = valuationLevel;
	}

	/**
	 * Option setzen, ob diese Transaktion automatisch storniert werden
	 * soll
	 *
	 * @param autoStorno Option, ob diese Transaktion automatisch
	 *                   storniert werden soll
	 */
	void setAutoStorno(ExcelCellBoolean autoStorno) {
		this.autoStorno = autoStorno;
	}

	/**
	 * Den Buchungsbetrag setzen
	 *
	 * @param amount Buchungsbetrag
	 */
	void setAmount(final ExcelCellDouble amount) {
		this.amount = amount;
	}

	/**
	 * Buchungstag setzen
	 *
	 * @param day the day to set
	 */
	void setDay(final ExcelCellDay day) {
		this.day = day;
	}

	/**
	 * Transaktionswährung, mit der gebucht werden soll
	 *
	 * @param transactionCurrency Transaktionswährung
	 */
	void setTransactionCurrency(ExcelCellString transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
	}

	/**
	 * Erstellt eine neue Instanz mit denselben Werten.
	 *
	 * @return Kopie dieses Headers.
	 */
	ExcelContainerHead copy() {
		// Only the head object is new: the cells and the generator are shared with this head.
		// Every field is carried over, so a new field must be added here too, or copies lose it.
		ExcelContainerHead ech = new ExcelContainerHead(fileName, sheetName, startRow);
		ech.setGenerator(generator);
		ech.setName(name);
		ech.setDescription(description);
		ech.setTimeLevel(timeLevel);
		ech.setValuationLevel(valuationLevel);
		ech.setAutoStorno(autoStorno);
		ech.setFinancialArea(financialArea);
		ech.setTransactionCurrency(transactionCurrency);
		ech.setAmount(amount);
		ech.setDay(day);

		return ech;
	}
}
