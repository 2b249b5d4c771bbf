package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.string.ModelKey;

/**
 * Grundlegende Klasse um aus den EingabeDaten eine allgemeine
 * Container-Datei anzulegen
 *
 */
abstract class ExcelContainerGenerator {

	/**
	 * Faktor-Token
	 */
	static final Token factorToken = SummaTokens.Parsers.FACTOR;

	/**
	 * Token für einen Profit Center
	 */
	static final Token profitCenterToken = SummaTokens.Dimensions.PROFIT_CENTER;

	/**
	 * Token für eine Transaktionswährung
	 */
	static final Token currencyToken = SummaTokens.Dimensions.TRANSACTION_CURRENCY;

	/**
	 * Token für ein Konto
	 */
	static final Token accountToken = SummaTokens.Dimensions.ACCOUNT;

	/**
	 * Token für einen Transaktionstyp
	 */
	static final Token transactionTypeToken = SummaTokens.Dimensions.TRANSACTION_TYPE;

	/**
	 * Token für einen juristischen Partner
	 */
	static final Token legalEntityPartnerToken = SummaTokens.Dimensions.LEGALENTITYPARTNER;

	/**
	 * Token für eine Position
	 */
	static final Token positionToken = SummaTokens.Dimensions.POSITION;

	/**
	 * Text-Token
	 */
	static final Token textToken = SummaTokens.Parsers.TEXT;

	/**
	 * Value-Token
	 */
	static final Token valueToken = SummaTokens.Parsers.VALUE;

	/**
	 * Debit-Token
	 */
	static final Token debitToken = SummaTokens.Parsers.DEBIT;

	/**
	 * Credit-Token
	 */
	static final Token creditToken = SummaTokens.Parsers.CREDIT;

	/**
	 * Month-Token
	 */
	static final Token monthToken = SummaTokens.Time.MONTH;

	/**
	 * Quarter-Token
	 */
	static final Token quarterToken = SummaTokens.Time.QUARTER;

	/**
	 * Trimester-Token
	 */
	static final Token trimesterToken = SummaTokens.Time.TRIMESTER;

	/**
	 * Semester-Token
	 */
	static final Token semesterToken = SummaTokens.Time.SEMESTER;

	/**
	 * Year-Token
	 */
	static final Token yearToken = SummaTokens.Time.YEAR;

	/**
	 * FinancialQuarter-Token
	 */
	static final Token financialQuarterToken = SummaTokens.Time.FINANCIAL_QUARTER;

	/**
	 * FinancialTrimester-Token
	 */
	static final Token financialTrimesterToken = SummaTokens.Time.FINANCIAL_TRIMESTER;

	/**
	 * FinancialSemester-Token
	 */
	static final Token financialSemesterToken = SummaTokens.Time.FINANCIAL_SEMESTER;

	/**
	 * FinancialYear-Token
	 */
	static final Token financialYearToken = SummaTokens.Time.FINANCIAL_YEAR;

	/**
	 * Header-Container des Excels
	 */
	private ExcelContainerHead head;

	/**
	 * SheetContainer der den Table mit dem String jeder Zelle enthält
	 */
	private ExcelBESheetContainer sheetContainer;

	/**
	 * Zeilenindex, welche verarbeitet wird
	 */
	private int rowIndex;

	/**
	 * Zwischengespeicherte Standard-Transaktionswährung des Buchungs-
	 * bzw. Konsolidierungskreises
	 */
	private String companyCode;

	/**
	 * Der modelKey des Objektes, welchem dieser Container zugeteilt ist
	 */
	private final ModelKey modelKey;

	/**
	 * Konstruktor für Generator
	 *
	 * @param head - Info der Head-Zeile
	 * @param container - Eingelesene Excel-Tabelle
	 * @param rowIndex  - Indexzeile in welcher die Userangaben beginnen
	 * @param modelKey  - der ModelKey des Model-Objektes, welchem der
	 *  		   	     Container angehört
	 */
	ExcelContainerGenerator(final ExcelContainerHead head, final ExcelBESheetContainer container,
							final int rowIndex, final ModelKey modelKey) {
		this.head = head;
		this.sheetContainer = container;
		// This is the sheet row where user data begins. No method here changes it, so getRowIndex
		// always returns this value.
		this.rowIndex = rowIndex;
		this.modelKey = modelKey;
	}

	/**
	 * Gets the modelKey for the excel containers.
	 * @return the model key of this container
	 */
	protected final ModelKey getModelKey() {
		return modelKey;
	}

	/**
	 * Interpretiert eine Zeile aus dem ESC (ExcelSheetContainer) nach
	 * bestimmten Regeln und übernimmt sie in die erzeugten Container.
	 * @param rowIndex        Zeilenindex, welche verarbeitet werden soll
	 * @param autoComplete     Gibt an, ob die Komplettierung der
	 * 							Journalposition innerhalb der
	 * 							Bewertungsstufe durchgeführt werden soll
	 * @throws ImportParseException Wenn die Zeile nicht erfolgreich
	 *                              verarbeitet werden konnte
	 */
	abstract void parseRow(int rowIndex, boolean autoComplete) throws ImportParseException;

	abstract ExcelContainer[] getContainers();

	/**
	 * Gibt den aktuell herangezogenen Zeilenindex zurück, welcher zum
	 * Anlegen der Booking Definition verwendet wird.
	 * @return Zeilenindex zum Anlegen der Booking Definition
	 */
	int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Gibt den ExcelBESheetContainer der Tabelle, die gerade verarbeitet
	 * wird, zurück
	 * @return ExcelBESheetContainer
	 */
	ExcelBESheetContainer getSheetContainer() {
		return sheetContainer;
	}

	/**
	 * Gibt den HeadDatenContainer des Excel-Files zurück
	 * @return HeadDatenContainer
	 */
	ExcelContainerHead getHead() {
		return head;
	}

	/**
	 * Parst aus dem Excel-Table den String eines Accountnamens, der in
	 * der übergebenen Zeile und Spalte angegeben ist, und gibt diesen
	 * als ExcelCellString zurück
	 * @param row           Zeile, in welcher in der abzufragenden Spalte
	 *                      der String enthalten sein muss
	 * @param column        Spalte ab der der String angegeben werden
	 *                      muss
	 * @throws ImportParseException wenn sich ein Fehler im Excel-File
	 *                              befindet
	 * @return die eingelesenen Accountname-Informationen
	 */
	ExcelCellString parseAccount(int row,
			int column) throws ImportParseException {
		// -1 marks a column that the column definition does not contain. For the account this is
		// an error, while the optional parsers return null or a header default.
		if (column == -1) {
			throw new ImportParseException(
					UIText.textDE(
							"Zeile %1: In der Spaltendefinition fehlt die Definition der Konto-Spalte (Schl\u00fcsselwort 'Konto')!").
							param("%1", (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex()))).build()
			);
		}

		String valueStr = getSheetContainer().getValue(row, column);

		// Unlike parseOptionalText, the value is not trimmed. A cell of spaces passes this check,
		// and the new cell re-reads the untrimmed sheet text.
		if (valueStr.length() > 0) {
			return new ExcelCellString(row, column, getSheetContainer());
		} else {
			throw new ImportParseException(
					UIText.textDE("%1: Kontoname fehlt!").
							param("%1", (Data) Text.safeValueOf(getSheetContainer().getCellName(row, column))).build()
			);
		}
	}

	/**
	 * Liest einen String in einem Excel-Table an der angegebenen
	 * Position.
	 * @param row    Zeile, in welcher in der abzufragenden Spalte der
	 *               String enthalten sein könnte
	 * @param column Spalte, in welcher der String in der angegebenen
	 *               Zeile enthalten sein könnte
	 * @return die enthaltene String-Information oder null
	 * @throws ImportParseException wenn sich ein Fehler im Excel-File
	 *                              befindet
	 */
	ExcelCellString parseOptionalText(final int row, final int column)
			throws ImportParseException {
		if (column == -1) {
			return null;
		}

		// Trimmed before the check and stored trimmed, so "  A1 " becomes "A1" and whitespace-only
		// text gives null.
		String valueStr = getSheetContainer().getValue(row, column).trim();
		if (valueStr.length() > 0) {
			return new ExcelCellString(row, column, valueStr);
		} else {
			return null;
		}
	}

	/**
	 * Liest einen Namen ein.
	 *
	 * @param row    Zeile, in welcher in der abzufragenden Spalte der
	 *               String enthalten sein könnte
	 * @param column Spalte, in welcher der String in der angegebenen
	 *               Zeile enthalten sein könnte
	 * @return die enthaltene String-Information oder null
	 * @throws ImportParseException wenn sich ein Fehler im Excel-File
	 *                              befindet
	 */
	ExcelCellString parseOptionalName(final int row, final int column) throws ImportParseException {
		if (column == -1) {
			return null;
		}

		// Same rules as parseOptionalText: trimmed, and null for an undefined column or blank
		// text.
		String valueStr = getSheetContainer().getValue(row, column).trim();
		if (valueStr.length() > 0) {
			return new ExcelCellString(row, column, valueStr);
		} else {
			return null;
		}
	}

	/**
	 * Liest die Daten der angegebenen Zeile und Spalte als String ein
	 * @param row Zeile, in welcher in der abzufragenden Spalte der
	 *            String enthalten sein muss
	 * @param column Spalte ab der der String angegeben werden muss
	 * @return Einlesen der angegebenen Cell
	 * @throws ImportParseException wenn sich ein Fehler im Excel-File
	 *                              befindet
	 */
	ExcelCellString parseCell(final int row, final int column)
			throws ImportParseException {
		if (column == -1) {
			return null;
		}

		// There is no emptiness check. An empty cell yields an ExcelCellString holding "", and
		// only an undefined column gives null.
		return new ExcelCellString(row, column, getSheetContainer());
	}

	/**
	 * Parst falls angegeben aus den Informationen des Excel-Sheet in
	 * einer speziellen Spalte den Buchungs- bzw. Konsolidierungskreis
	 * und gibt ihn zurück
	 * @param row          Zeile der Zelle
	 * @param column        Spalte, in der der Buchungs- bzw.
	 *                         Konsolidierungskreis angegeben ist
	 * @return den Buchungs- bzw. Konsolidierungskreis des Headers, wenn
	 *         die Spalte -1 ist oder keinen Wert enthält, ansonsten den
	 *         angegebenen Wert
	 */
	ExcelCellString parseProfitCenter(final int row, final int column) {
		if (column != -1) {
			final String profitCenter = Token.enhance(getSheetContainer().getValue(getRowIndex(), column));

			ExcelCellString ecs = new ProfitCenterExcelCellString(row, column, getSheetContainer(), profitCenter);
			// Falls back to the header's financial area when the cell reports no value. A row
			// therefore inherits the sheet-wide value unless it names its own.
			if (ecs.hasValue()) {
				return ecs;
			} else {
				return head.getFinancialArea();
			}
		} else {
			return head.getFinancialArea();
		}
	}

	/**
	 * Parst falls angegeben aus den Informationen des Excel-Sheet einer
	 * bestimmten Zeile in einer speziellen Spalte die Währung
	 * und gibt sie zurück
	 * @param row          Zeile, in der in der übergebenen
	 *                     Spalte die Währung angegeben wird
	 * @param column        Spalte, in der in der übergebenen Zeile
	 *                         die Währung angegeben ist
	 * @return die Transaktionswährung des Headers, wenn ohne Angabe,
	 *         ansonsten die angegebene Transaktionswährung
	 */
	final ExcelCellString parseCurrency(final int row, final int column) {
		if (column != -1) {
			final ExcelCellString ecs = new ExcelCellString(row, column, getSheetContainer());
			// Falls back to the header currency only for an undefined column or an empty cell.
			// Whitespace-only text counts as a value and is kept.
			if (ecs.hasValue()) {
				return ecs;
			} else {
				return head.getTransactionCurrency();
			}
		} else {
			return head.getTransactionCurrency();
		}
	}

	/**
	 * Parst falls angegeben aus den Informationen des Excel-Sheet einer
	 * bestimmten Zeile in einer speziellen Spalte den Text
	 * und gibt ihn zurück
	 * @param row          Zeile, in der in der übergebenen
	 *                     Spalte der Text angegeben ist
	 * @param column        Spalte, in der in der übergebenen Zeile
	 *                         der Text angegeben ist
	 * @return null, wenn ohne Angabe, ansonsten Text-Angabe
	 */
	ExcelCellString parseText(final int row, final int column) {
		if (column != -1) {
			// Unlike parseOptionalText, this returns a cell even for empty text.
			return new ExcelCellString(row, column, getSheetContainer());
		} else {
			return null;
		}
	}

	/**
	 * Ermittelt, falls noch nicht erfolgt, die Standard-Transaktions-
	 * währung des Buchungs- bzw. Konsolidierungskreises aus dem Header.
	 * @return die Standard-Transaktionswährung
	 * @throws ImportParseException wenn kein Buchungskreis angegeben ist
	 *                              oder dieser nicht existiert oder nicht
	 *                              eindeutig ist
	 */
	final String getCompanyCode()
			throws ImportParseException {
		// The value is looked up once per generator and then cached. A failed lookup throws before
		// assignment, so the field stays null and the next call tries again.
		if (companyCode == null) {
			ProfitCenterExcelCellString financialArea = getHead().getFinancialArea();

			// A missing header financial area is reported as a user-facing ImportParseException.
			// This check runs before the assert below is reached.
			if (financialArea == null) {
				throw new ImportParseException((Data) UIText.DE(
						"Kein Buchungskreis oder Konsolidierungskreis angegeben!"
				));
			}

			companyCode = findDefaultTransactionCurrency(financialArea);
		}
		return companyCode;
	}

	private String findDefaultTransactionCurrency(final ExcelCellString financialArea)
			throws ImportParseException {
		// The assert runs only with -ea. The only caller already passes a non-null
		// ProfitCenterExcelCellString.
		assert financialArea instanceof ProfitCenterExcelCellString: "snh: No FinancialArea provided";

		try {
			// Standard-Transaktionswährung des Finanzobjekts ermitteln
			return ExcelContainerDataProvider.findProfitCenter((ProfitCenterExcelCellString) financialArea)
					.getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency().getNameAsString();
		} catch (final NameNotUniqueException | ObjectNotFoundException e) {
			UIText text = ((ProfitCenterExcelCellString) financialArea).createNotFoundText(
					getSheetContainer().getName()
			);

			throw new ImportParseException((Data) text);
		} catch (final Exception e) {
			UITextBlock text = UITextBlock.textDE("Fehler beim Finden der Standardtransaktionsw\u00e4hrung des " +
					"Buchungskreises '%1': %2").
					param("%1", (Data) Text.safeValueOf(financialArea.getValue())).
					param("%2", LNException.getMessageDataFrom(e)).
					build();
			// Any other failure is logged as fatal and rethrown with its cause attached.
			Logger.fatal((Data) text, e);

			throw new ImportParseException((Data) text, e);
		}
	}
}
