package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container der die Informationen der gesamten Booking-Definition enthält
 *
 */
public class ExcelContainer {

	/**
	 * Keine Periodizität
	 */
	public static final int PERIODICITY_DATE = 1;

	/**
	 * Periodizität in Quartalen
	 */
	public static final int PERIODICITY_QUARTER = 2;

	/**
	 * Periodizität in Trimestern
	 */
	public static final int PERIODICITY_TRIMESTER = 3;

	/**
	 * Periodizität in Halbjahren
	 */
	public static final int PERIODICITY_SEMESTER = 4;

	/**
	 * Periodizität in Jahren
	 */
	public static final int PERIODICITY_YEAR = 5;

	/**
	 * Quartal des Geschäftsjahres
	 */
	public static final int PERIODICITY_FINANCIALQUARTER = 6;

	/**
	 * Trimester des Geschäftsjahres
	 */
	public static final int PERIODICITY_FINANCIALTRIMESTER = 7;

	/**
	 * Halbjahr des Geschäftsjahres
	 */
	public static final int PERIODICITY_FINANCIALSEMESTER = 8;

	/**
	 * Geschäftsjahr
	 */
	public static final int PERIODICITY_FINANCIALYEAR = 9;

	/**
	 * Container mit Informationen, die der gesamten Excel-Datei gelten
	 */
	private ExcelContainerHead head;

	/**
	 * Liste aller Zeilen-Container in dieser Excel-Tabelle
	 */
	private final List<Row> rows = new ArrayList<>();

	/**
	 * Liste aller Spalten-Container in dieser Excel-Tabelle
	 */
	private final List<Column> columns = new ArrayList<>();

	/**
	 * Konstruktor für ExcelContainer
	 *
	 * @param head - Mit welchem Header soll der Container initialisiert
	 *               werden
	 */
	ExcelContainer(ExcelContainerHead head) {
		this.head = head;
	}

	/**
	 * Neue Zeile am Ende hinzufügen
	 *
	 * @param excelSheetRowIndex Index der Zeile in der Excel-Tabelle
	 * @return Die neue Zeile
	 */
	Row addRow(int excelSheetRowIndex) {
		// Rows keep their insertion order. The sheet index is not checked for duplicates, so
		// adding the same index twice gives two rows.
		Row row = new Row(excelSheetRowIndex);
		rows.add(row);

		return row;
	}

	/**
	 * Neue Spalte hinzufügen; die Spalten bleiben nach ihrem Index sortiert
	 *
	 * @param excelSheetColumnIndex Index der Spalte in der Excel-Tabelle
	 * @param valueType            Gibt an, um welchen ValueType es sich bei
	 *                             dieser Spalte handelt. (AUTO, DEBIT, CREDIT)
	 * @return Die neue Spalte
	 */
	Column addColumn(int excelSheetColumnIndex, ExcelContainerConverter.ValueType valueType) {
		Column column = new Column(excelSheetColumnIndex, valueType);
		columns.add(column);

		// The list is re-sorted after every add so it stays ordered by sheet column index.
		// Collections.sort is stable, so columns with the same index keep their insertion order.
		Collections.sort(columns);

		return column;
	}

	/**
	 * Entferne alle Zeilen und Spalten, für die kein Betrag gespeichert
	 * ist.
	 */
	void removeEmptyRowsAndColumns() {
		// Rows entfernen
		Iterator<Row> rowIter = rows.iterator();
		while (rowIter.hasNext()) {
			Row row = rowIter.next();

			// A row is kept only if it has an amount entry under at least one listed column. An
			// entry holding 0 still keeps the row, because presence counts here, not the value.
			boolean nullRow = true;
			for (Column column: columns) {
				if (row.containsColumn(column)) {
					nullRow = false;
					break;
				}
			}
			if (nullRow) {
				rowIter.remove();
			}
		}

		// Columns entfernen
		Iterator<Column> columnIter = columns.iterator();
		while (columnIter.hasNext()) {
			Column column = columnIter.next();

			// A column is dropped when no remaining row has an entry for it. The removed rows held
			// no listed column anyway, so removing rows first does not change which columns go.
			boolean nullColumn = true;
			for(Row row:rows) {
				if (row.containsColumn(column)) {
					nullColumn = false;
					break;
				}
			}
			if (nullColumn) {
				columnIter.remove();
			}
		}
	}

	/**
	 * Gibt den Namen der Excel-Datei, die verarbeitet wird, zurück
	 *
	 * @return Excel-File-Name
	 */
	public String getExcelFileName() {
		return head.getFileName();
	}

	/**
	 * Gibt den Namen des Excel-Sheets, welches verarbeitet wird, zurück
	 * @return Excel-Sheet-Name
	 */
	public String getExcelSheetName() {
		return head.getSheetName();
	}

	/**
	 * Gibt die Startzeile der Excel-Datei, welche verarbeitet
	 * wird, zurück
	 * @return Startzeile
	 */
	public int getExcelStartRow() {
		return head.getStartRow();
	}

	/**
	 * Gibt den Namen der Excel-Datei zurück
	 *
	 * @return Name der Excel-Datei
	 */
	public ExcelCellString getName() {
		return head.getName();
	}

	/**
	 * Gibt die Beschreibung der Excel-Datei zurück
	 *
	 * @return Beschreibung der Excel-Datei
	 */
	public ExcelCellString getDescription() {
		return head.getDescription();
	}

	/**
	 * Gibt das Zeitlevel an, mit dem der BE ausgeführt werden soll
	 *
	 * @return Zeitlevel
	 */
	public ExcelCellString getTimeLevel() {
		return head.getTimeLevel();
	}

	/**
	 * Gibt die Transaktionswährung der Excel-Datei zurück
	 *
	 * @return TransactionCurrency der Excel-Datei
	 */
	public ExcelCellString getTransactionCurrency() {
		return head.getTransactionCurrency();
	}

	/**
	 * Gibt die Bewertungsstufe zurück, mit der der BE ausgeführt werden soll
	 *
	 * @return Bewertungslevel
	 */
	public ExcelCellString getValuationLevel() {
		return head.getValuationLevel();
	}

	/**
	 * Gibt an, ob diese Transaktion automatisch storniert werden
	 * soll
	 *
	 * @return ob diese Transaktion automatisch storniert werden soll
	 */
	public ExcelCellBoolean getAutoStorno() {
		return head.getAutoStorno();
	}

	/**
	 * Gibt den Buchungs- beziehungsweise Konsolidierungskreis zurück
	 *
	 * @return Buchungs- beziehungsweise Konsolidierungskreis
	 */
	public ProfitCenterExcelCellString getFinancialArea() {
		return head.getFinancialArea();
	}

	/**
	 * Liste mit allen Spalten, die verarbeitet werden sollen
	 *
	 * @return Spaltenliste
	 */
	public List<Column> getColumnList() {
		return CollectionUtil.unmodifiableList(columns);
	}

	/**
	 * Liste mit allen Zeilen, die verarbeitet werden sollen
	 *
	 * @return Zeilenliste
	 */
	public List<Row> getRowList() {
		return CollectionUtil.unmodifiableList(rows);
	}

	/**
	 * Der Container mit allen Informationen des Headers, welcher unter
	 * anderem den Namen der BookingDefinition, die Beschreibung, die
	 * Transaktionswährung, die Bewertungsstufe, den Autostorno-Typ und
	 * den Buchungs- oder Konsolidierungskreis enthält.
	 * @return HeadContainer
	 */
	ExcelContainerHead getHead() {
		return head;
	}

	/**
	 * Erstellt eine Kopie dieser Instanz mit kopiertem Header, kopierten
	 * Zeilen und kopierten Spalten.
	 * @return die Kopie
	 */
	ExcelContainer copy() {
		// Head, rows and columns are new objects, but the head copy and Column.copy share the same
		// cell objects with the original. Only amounts go through their own copy().
		ExcelContainer container = new ExcelContainer(head.copy());

		for (Row row : rows) {
			// Row.copy is called on the original row, so the new row is bound to the same outer
			// container as the original. Its putAmount therefore checks against the original
			// container's columns.
			container.rows.add(row.copy());
		}

		for (Column column : columns) {
			container.columns.add(column.copy());
		}
		return container;
	}

	/**
	 * Dieser Container enthält die Informationen einer Spalte
	 */
	public class Column implements Comparable<Column> {

		/**
		 * Index and value type are fixed at creation. Day, periodicity and transaction type are
		 * set later and take part in equals and hashCode.
		 */
		private final int excelSheetColumnIndex;
		private final ExcelContainerConverter.ValueType  valueType;
		private ExcelCellInteger periodicity;
		private ExcelCellDay      day;
		private ExcelCellString transactionType;

		/**
		 * Konstruktor, welcher das Objekt erstellt und die Spaltennummer
		 * zuweist.
		 *
		 * @param excelSheetColumnIndex Index der Spalte in der Excel-Tabelle
		 * @param valueType - für welche ValueType-Spalte dient dieses
		 *                  Column-Object (AUTO, DEBIT, CREDIT)
		 */
		public Column(int excelSheetColumnIndex, ExcelContainerConverter.ValueType valueType) {
			this.excelSheetColumnIndex = excelSheetColumnIndex;
			this.valueType = valueType;
		}

		/**
		 * Gibt Periodizitätsinformationen der Spalte an
		 *
		 * @return Periodizität
		 */
		public ExcelCellInteger getPeriodicity() {
			return periodicity;
		}
		/**
		 * Gibt den Tag des Datums der Transaktion zurück
		 *
		 * @return Zu welchem Tag wird diese Spalte gebucht
		 */
		public ExcelCellDay getDay() {
			return day;
		}
		/**
		 * Gibt den TransactionType der Transaktion zurück
		 *
		 * @return TransactionType der Transaktion
		 */
		public ExcelCellString getTransactionType() {
			return transactionType;
		}

		/**
		 * Periodizitätsinformationen der Spalte setzen
		 *
		 * @param periodicity Periodizität
		 */
		public void setPeriodicity(ExcelCellInteger periodicity) {
			this.periodicity = periodicity;
		}

		/**
		 * Tag des Datums der Transaktion setzen
		 *
		 * @param day Tag
		 */
		public void setDay(ExcelCellDay day) {
			this.day = day;
		}

		/**
		 * Gibt den TransactionType der Transaktion an
		 *
		 * @param transactionType TransactionType der Transaktion
		 */
		public void setTransactionType(ExcelCellString transactionType) {
			this.transactionType = transactionType;
		}

		/** @return Index der Spalte in der Excel-Tabelle. */
		public int getExcelSheetColumnIndex() {
			return excelSheetColumnIndex;
		}

		/**
		 * Methode zum Sortieren der Excel-Columns nach ihrem Index.
		 *
		 * @param column - Column dieses Durchgangs
		 */
		@Override
		public int compareTo(@NotNull Column column) {
			// Orders by ascending sheet column index only. For example, indices 3 and 7 give -4,
			// so 3 sorts first. Columns with the same index compare as 0 even when equals is
			// false.
			return excelSheetColumnIndex - column.excelSheetColumnIndex;
		}

		/**
		 * Gibt an, ob die aktuelle Column und dieses Object das gleiche sind
		 *
		 * @param o - Das mit dem diese Column verglichen werden soll
		 * @return true  - wenn Index, Tag, Periodizität, TransactionType
		 *         und ValueType übereinstimmen
		 *         false - ansonsten
		 */
		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}

			Column column = (Column) o;

			if (excelSheetColumnIndex != column.excelSheetColumnIndex) {
				return false;
			}
			// These null-safe comparisons treat two null values as equal.
			if (day != null ? !day.equals(column.day) : column.day != null) {
				return false;
			}
			if (periodicity != null ? !periodicity.equals(column.periodicity) : column.periodicity != null) {
				return false;
			}
			if (transactionType != null ? !transactionType.equals(
					column.transactionType) : column.transactionType != null) {
				return false;
			}
			// Because the value type is part of equality, a DEBIT and a CREDIT column on the same
			// sheet index stay distinct.
			if (valueType != column.valueType) {
				return false;
			}

			return true;
		}

		/**
		 * Der hash-code des Objekts, um es effizienter vergleichen zu
		 * können
		 *
		 * @return Hash-code
		 */
		@Override
		public int hashCode() {
			int result = excelSheetColumnIndex;
			// Hashes the same five fields that equals compares, so equal columns hash alike. Day,
			// periodicity and transaction type must not change while the column is an amounts key,
			// or the HashMap lookup misses it.
			result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
			result = 31 * result + (periodicity != null ? periodicity.hashCode() : 0);
			result = 31 * result + (day != null ? day.hashCode() : 0);
			result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
			return result;
		}

		/**
		 * Gibt zurück um welchen Typ es sich bei dieser
		 * Column handelt: AUTO, DEBIT, CREDIT
		 *
		 * @return valueType der Column
		 */
		public ExcelContainerConverter.ValueType getValueType() {
			return valueType;
		}

		public Column copy() {
			// The cell objects are shared with the original, so the copy equals the original under
			// equals and hashCode.
			Column column = new Column(excelSheetColumnIndex, valueType);
			column.setPeriodicity(periodicity);
			column.setTransactionType(transactionType);
			column.setDay(day);

			return column;
		}
	}

	/**
	 * Enthält die Informationen, die für ein BusinessEvent-Booking in
	 * einer Zeile notwendig sind
	 */
	public class Row {

		/**
		 * Die Zeilennummer
		 */
		private int excelSheetRowIndex;

		/**
		 * Der Buchungskreis bzw. Konsolidierungskreis
		 */
		private ExcelCellString profitCenter;

		/**
		 * Der Bilanzstruktur-Knoten. Korrespondiert mit den obersten Knoten
		 * des Kontenplans.
		 */
		private ExcelCellString account;

		/**
		 * Der Kontenplan-Knoten.
		 */
		private ExcelCellString  position;
		private ExcelCellString transactionType;
		private ExcelCellString  legalEntityPartner;
		private ExcelCellString  transactionCurrency;
		private ExcelCellString  bookingText;

		/**
		 * Gibt an, ob die Komplettierung der Journalposition innerhalb
		 * der Bewertungsstufe durchgeführt werden soll.
		 */
		private boolean autoComplete;

		/**
		 * Map mit allen Buchungswerten in dieser Reihe
		 */
		private Map<Column, ExcelCellDouble> amounts = new HashMap<>();

		/**
		 * Dieser Container enthält die Informationen einer Zeile.
		 *
		 * @param excelSheetRowIndex Zeilenindex beim Einlesen.
		 */
		public Row(int excelSheetRowIndex) {
			this.excelSheetRowIndex = excelSheetRowIndex;
		}

		/**
		 * Erstellt eine Kopie dieser Zeile mit kopierten Spalten und
		 * Beträgen.
		 * @return Kopie.
		 */
		Row copy() {
			// Every field is carried over. A new Row field must be added here too, or copies lose
			// it.
			Row row = new Row(excelSheetRowIndex);
			row.setProfitCenter(profitCenter);
			row.setAccount(account);
			row.setPosition(position);
			row.setTransactionType2(transactionType);
			row.setLegalEntityPartner(legalEntityPartner);
			row.setTransactionCurrency(transactionCurrency);
			row.setBookingText(bookingText);
			row.setAutoComplete(autoComplete);

			for (Map.Entry<Column, ExcelCellDouble> entry : amounts.entrySet()) {
				// Each key is a fresh Column copy. Since the copy equals the original by value,
				// putAmount's contains check still passes and the map treats it like the original
				// key.
				row.putAmount(entry.getKey().copy(), entry.getValue().copy());
			}

			return row;
		}

		/**
		 * Gibt den Zeilenindex der verarbeiteten Zeile zurück
		 *
		 * @return Zeilenindex beim Einlesen.
		 */
		public int getExcelSheetRowIndex() {
			return excelSheetRowIndex;
		}

		/** @return Buchungskreis bzw. Konsolidierungskreis. */
		public ExcelCellString getProfitCenter() {
			return profitCenter;
		}

		/**
		 * @return Bilanzstruktur-Knoten. Korrespondiert mit den obersten Knoten
		 *         des Kontenplans.
		 */
		public ExcelCellString getAccount() {
			return account;
		}

		/** @return Kontenplan-Knoten. */
		public ExcelCellString getPosition() {
			return position;
		}

		/** @return Transaktionsart. */
		public ExcelCellString getTransactionType() {
			return transactionType;
		}

		/** @return Beteiligte Einheit des Konsolkreises (Konsolidierungs- oder Gesellschaftspartner: Alias). */
		public ExcelCellString getLegalEntityPartner() {
			return legalEntityPartner;
		}

		/**
		 * @return Transaktionswährung.
		 */
		public ExcelCellString getTransactionCurrency() {
			return transactionCurrency;
		}

		/**
		 * @return Buchungstext oder null, wenn keiner angegeben ist.
		 */
		public String getBookingText() {
			// Null and empty text both give null, so callers need only a null check.
			// Whitespace-only text is returned unchanged.
			if ((bookingText != null) && bookingText.hasValue()) {
				return bookingText.getValue();
			}

			return null;
		}

		/**
		 * Gibt an, ob die Komplettierung der Journalposition innerhalb
		 * der Bewertungsstufe durchgeführt werden soll.
		 *
		 * @return true, wenn automatisch komplettiert werden soll
		 */
		public boolean isAutoComplete() {
			return autoComplete;
		}

		/** Buchungskreis bzw. Konsolidierungskreis setzen */
		void setProfitCenter(ExcelCellString profitCenter) {
			this.profitCenter = profitCenter;
		}

		/** Bilanzstruktur-Knoten setzen. Korrespondiert mit den obersten Knoten des Kontenplans. */
		void setAccount(ExcelCellString account) {
			this.account = account;
		}

		/** Kontenplan-Knoten setzen. */
		void setPosition(ExcelCellString position) {
			this.position = position;
		}

		/** Transaktionsart setzen. */
		void setTransactionType2(ExcelCellString transactionType) {
			this.transactionType = transactionType;
		}

		/** Beteiligte Einheit des Konsolkreises (Konsolidierungs- oder Gesellschaftspartner: Alias) setzen. */
		void setLegalEntityPartner(ExcelCellString legalEntityPartner) {
			this.legalEntityPartner = legalEntityPartner;
		}

		/** Buchungstext aus Excel-Spalte setzen. */
		void setBookingText(ExcelCellString bookingText) {
			this.bookingText = bookingText;
		}

		/**
		 *  Transaktionswährung setzen.
		 */
		public void setTransactionCurrency(ExcelCellString transactionCurrency) {
			this.transactionCurrency = transactionCurrency;
		}

		/**
		 * Gibt an, ob die Komplettierung der Journalposition innerhalb
		 * der Bewertungsstufe durchgeführt werden soll.
		 *
		 * @param autoComplete true, wenn automatisch komplettiert werden soll
		 */
		void setAutoComplete(boolean autoComplete) {
			this.autoComplete = autoComplete;
		}

		/** Buchungswert pro Spalte hinzufügen */
		void putAmount(Column column, ExcelCellDouble ecd) {
			// contains uses Column.equals, so any column matching a listed one in index, value
			// type, day, periodicity and transaction type is accepted. A second put for an equal
			// column replaces the earlier amount.
			if (!columns.contains(column)) {
				throw new IllegalArgumentException("Column: " + column + ", index: " + column.getExcelSheetColumnIndex() + " not found!");
			}
			amounts.put(column, ecd);
		}

		/**
		 * Gibt den Betrag der angegebenen Spalte an
		 * @param column Spalte deren Betrag ausgelesen werden soll
		 * @return Betrag der Spalte
		 */
		double getAmount(Column column) {
			ExcelCellDouble ecd = amounts.get(column);
			// A column without an entry reads as 0, the same as a stored zero.
			if (ecd != null)
				return ecd.getValue();
			else
				return 0d;
		}

		/** @return true, wenn irgendwo in der Zeile ein Betrag <> 0 gebucht wird. */
		boolean hasNonZeroAmount() {
			for (ExcelCellDouble ecd: amounts.values()) {
				// This is an exact comparison. -0.0 also counts as zero, since -0.0 == 0d, while a
				// tiny value such as 1e-12 counts as non-zero.
				if (ecd.getValue() != 0d) {
					return true;
				}
			}
			return false;
		}

		private boolean containsColumn(Column column) {
			// Checks presence only: a stored 0 still counts as contained.
			return amounts.containsKey(column);
		}

		/**
		 * Reicht die übergebene IllegalArgumentException unverändert durch.
		 * @param iae IllegalArgumentException
		 * @return IllegalArgumentException
		 */
		private static IllegalArgumentException passThrough(final IllegalArgumentException iae) {
			return iae;
		}
	}
}
