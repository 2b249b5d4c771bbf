/*
 * Keeps the Excel parser settings as string properties in one private assignment table context,
 * which is copied in by the constructor and copied out by toAssignmentTableContext, so callers
 * never hold the internal store. Typed getters go through getInt, getBoolean, getCell and
 * getColumn, which fall back to a default only while a key is absent. Cells and columns are stored
 * as their names and parsed again on every read, so stored text that no longer parses reads as
 * null instead of failing. Setters write null as an empty string, which keeps the key present.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.util.Map;

import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of the Excel parser, kept as properties of an assignment table context. Several
 * getters read the same setting under the names the readers and panels use.
 * Codes: parser type 1 customizable, 2 simple keywords, 3 advanced keywords, 4 reporting package;
 * sheet 1 named, 2 first; company 1 cell, 2 import; booking period 1 cell, 2 import, 3 keyword;
 * valuation level 1 import, 2 cell, 3 keyword.
 */
class SEPContext {

	/**
	 * Stored by constant name under transactionCurrencySource; the getter turns an absent or empty
	 * value into ACCOUNTING_AREA.
	 */
	enum TransactionCurrencySource {
		ACCOUNTING_AREA, IMPORT, CELL, COLUMN, KEYWORD
	}

	/** A zero-based cell position, kept in the A1 form. */
	static final class CellAddress {
		/**
		 * Zero-based, so "B3" gives rowIndex 2 and columnIndex 1.
		 */
		private final int rowIndex;
		private final int columnIndex;

		CellAddress(int rowIndex, int columnIndex) {
			// valueOf never reaches this throw, since it only builds addresses from a row of at
			// least 1 and at least one letter.
			if (rowIndex < 0 || columnIndex < 0) {
				throw new IllegalArgumentException("cell " + rowIndex + "/" + columnIndex);
			}
			this.rowIndex = rowIndex;
			this.columnIndex = columnIndex;
		}

		/** Parses a name such as "B3" or "$B$3"; null where the text is no cell name. */
		@Nullable
		static CellAddress valueOf(@Nullable String name) {
			if (name == null) {
				return null;
			}
			// Every "$" is removed, not only the leading ones, so "$B$3", "B$3" and "b3" all parse
			// to the same address.
			String text = name.replace("$", "").trim().toUpperCase();
			int pos = 0;
			int column = 0;
			// Letters count in base 26 with A as 1 and no zero digit: "AB" gives 1 * 26 + 2 = 28,
			// which becomes column index 27.
			while (pos < text.length() && text.charAt(pos) >= 'A' && text.charAt(pos) <= 'Z') {
				column = column * 26 + (text.charAt(pos) - 'A' + 1);
				pos++;
			}
			// Rejects text without letters (pos 0), without anything after them (pos at the end),
			// and with more than three letters; the loop has already read all the letters before
			// this check.
			if (pos == 0 || pos == text.length() || pos > 3) {
				return null;
			}
			int row;
			try {
				// Anything after the letters must be a whole integer: "B3x" or "B 3" fail here,
				// and digits beyond the int range throw NumberFormatException too, which is caught
				// and gives null.
				row = Integer.parseInt(text.substring(pos));
			} catch (NumberFormatException ex) {
				return null;
			}
			// Row 0, and a negative row such as "B-3" that parseInt accepts, give null; there is
			// no upper bound check against MAX_ROW_INDEX.
			return row < 1 ? null : new CellAddress(row - 1, column - 1);
		}

		int getRowIndex() {
			return rowIndex;
		}

		int getColumnIndex() {
			return columnIndex;
		}

		/**
		 * Same zero-based value as getRowIndex, not the one-based number in the cell name.
		 */
		int getRow() {
			return rowIndex;
		}

		/**
		 * Same zero-based value as getColumnIndex.
		 */
		int getColumn() {
			return columnIndex;
		}

		String getCellName() {
			return ExcelUtil.getCellName(rowIndex, columnIndex);
		}

		String getName() {
			return getCellName();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is by position only, so addresses parsed from different spellings of one
			// cell are equal.
			return obj instanceof CellAddress && ((CellAddress) obj).rowIndex == rowIndex
					&& ((CellAddress) obj).columnIndex == columnIndex;
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal addresses hash alike.
			return rowIndex * 31 + columnIndex;
		}

		@Override
		public String toString() {
			return getCellName();
		}
	}

	/** A zero-based column, kept by its letters. */
	static final class Column {
		private final int index;

		Column(int index) {
			if (index < 0) {
				throw new IllegalArgumentException("column " + index);
			}
			this.index = index;
		}

		/** Parses letters such as "C"; null where the text holds none or other characters. */
		@Nullable
		static Column valueOf(@Nullable String name) {
			// The three-letter limit is checked on the trimmed text before the characters are, so
			// "ABCD" fails here and " c " passes.
			if (name == null || name.trim().isEmpty() || name.trim().length() > 3) {
				return null;
			}
			int column = 0;
			for (char c : name.trim().toUpperCase().toCharArray()) {
				// Any non-letter, such as a digit, makes the whole name invalid; "C3" gives null.
				if (c < 'A' || c > 'Z') {
					return null;
				}
				column = column * 26 + (c - 'A' + 1);
			}
			// At least one letter was read, so column is at least 1 and the index at least 0.
			return new Column(column - 1);
		}

		int getIndex() {
			return index;
		}

		String getName() {
			return ExcelUtil.getColumnName(index);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Column && ((Column) obj).index == index;
		}

		@Override
		public int hashCode() {
			return index;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * The zero-based index of row 1048576, the last row an xlsx sheet can have; the default for
	 * toRowIndex.
	 */
	private static final int MAX_ROW_INDEX = 1048575;

	/**
	 * The only store that every getter and setter uses; it is never handed out.
	 */
	private final SuSaParserAssignmentTableContext properties = new SuSaParserAssignmentTableContext();

	SEPContext() {
	}

	/** Copies the settings of the given context; null gives the defaults. */
	SEPContext(@Nullable SuSaParserAssignmentTableContext tableContext) {
		// With null the store stays empty and every getter returns its default.
		if (tableContext != null) {
			for (Map.Entry<String, String> entry : tableContext.getPropertyMap().entrySet()) {
				properties.setProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	@NotNull
	SuSaParserAssignmentTableContext toAssignmentTableContext() {
		// A fresh context, so later changes to either side don't reach the other.
		SuSaParserAssignmentTableContext result = new SuSaParserAssignmentTableContext();
		for (Map.Entry<String, String> entry : properties.getPropertyMap().entrySet()) {
			result.setProperty(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/* ----- property access ----- */

	private int getInt(String key, int defaultValue) {
		// A present key is read as is even when its default would differ.
		return properties.containsProperty(key) ? properties.getIntegerProperty(key) : defaultValue;
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return properties.containsProperty(key) ? properties.getBooleanProperty(key) : defaultValue;
	}

	private void setString(String key, @Nullable String value) {
		// Null becomes "" rather than removing the key: getCell and getColumn then read null,
		// while getSheetName and getCompanies return "".
		properties.setProperty(key, value == null ? "" : value);
	}

	@Nullable
	private CellAddress getCell(String key) {
		// An absent key and an unparsable stored text both give null here.
		return CellAddress.valueOf(properties.getProperty(key));
	}

	private void setCell(String key, @Nullable CellAddress cell) {
		setString(key, cell == null ? null : cell.getCellName());
	}

	@Nullable
	private Column getColumn(String key) {
		return Column.valueOf(properties.getProperty(key));
	}

	private void setColumn(String key, @Nullable Column column) {
		setString(key, column == null ? null : column.getName());
	}

	/* ----- type and sheet ----- */

	byte getParserType() {
		// Absent key gives 2, the simple keyword form; the stored int is cast to byte.
		return (byte) getInt("parserType", 2);
	}

	void setParserType(byte type) {
		properties.setProperty("parserType", type);
	}

	byte getSourceType() {
		return getParserType();
	}

	byte getSheetSelectionType() {
		// Absent key gives 2, the first sheet.
		return (byte) getInt("sheetSelectionType", 2);
	}

	void setSheetSelectionType(byte type) {
		properties.setProperty("sheetSelectionType", type);
	}

	byte getSheetSource() {
		return getSheetSelectionType();
	}

	@Nullable
	String getSheetName() {
		return properties.getProperty("sheetName");
	}

	void setSheetName(@Nullable String name) {
		setString("sheetName", name);
	}

	byte getImportType() {
		// Default 3 while absent; SheetBasedParser puts this value on the document first, and
		// keywords above its header row can replace it.
		return (byte) getInt("importType", 3);
	}

	void setImportType(byte importType) {
		properties.setProperty("importType", importType);
	}

	@Nullable
	CellAddress getImportTypeCell() {
		return getCell("importTypeCell");
	}

	void setImportTypeCell(@Nullable CellAddress cell) {
		setCell("importTypeCell", cell);
	}

	@Nullable
	CellAddress getImportTypeCellAddress() {
		return getImportTypeCell();
	}

	boolean isUseDefaultProfitCenterForBalanceAccounts() {
		return getBoolean("useDefaultProfitCenterForBalanceAccounts", false);
	}

	void setUseDefaultProfitCenterForBalanceAccounts(boolean use) {
		properties.setProperty("useDefaultProfitCenterForBalanceAccounts", use);
	}

	boolean isUseDefaultProfitCenter() {
		return isUseDefaultProfitCenterForBalanceAccounts();
	}

	/* ----- company ----- */

	byte getCompanyType() {
		// Absent key gives 1, the company taken from a cell.
		return (byte) getInt("companyType", 1);
	}

	void setCompanyType(byte type) {
		properties.setProperty("companyType", type);
	}

	byte getCompanySource() {
		return getCompanyType();
	}

	@Nullable
	CellAddress getCompanyCell() {
		return getCell("companyCell");
	}

	void setCompanyCell(@Nullable CellAddress cell) {
		setCell("companyCell", cell);
	}

	@Nullable
	CellAddress getCompanyCellAddress() {
		return getCompanyCell();
	}

	/** The booking company cell, which the reporting package settings call profit center cell. */
	@Nullable
	CellAddress getProfitCenterCell() {
		// Shares the companyCell key, so setting either one changes both.
		return getCompanyCell();
	}

	void setProfitCenterCell(@Nullable CellAddress cell) {
		setCompanyCell(cell);
	}

	/** The companies offered at import, in the text form of the company selection. */
	@Nullable
	String getCompanies() {
		return properties.getProperty("companies");
	}

	void setCompanies(@Nullable String companies) {
		setString("companies", companies);
	}

	/* ----- booking period ----- */

	byte getBookingPeriodType() {
		// Absent key gives 2, the booking period taken from the import.
		return (byte) getInt("bookingPeriodType", 2);
	}

	void setBookingPeriodType(byte type) {
		properties.setProperty("bookingPeriodType", type);
	}

	byte getBookingPeriodSource() {
		return getBookingPeriodType();
	}

	byte getPeriodSource() {
		return getBookingPeriodType();
	}

	byte getPostingDateSource() {
		return getBookingPeriodType();
	}

	@Nullable
	CellAddress getBookingPeriodCell() {
		return getCell("bookingPeriodCell");
	}

	void setBookingPeriodCell(@Nullable CellAddress cell) {
		setCell("bookingPeriodCell", cell);
	}

	@Nullable
	CellAddress getBookingDateCell() {
		// Booking date, booking period and posting date cell all read and write the
		// bookingPeriodCell key.
		return getBookingPeriodCell();
	}

	void setBookingDateCell(@Nullable CellAddress cell) {
		setBookingPeriodCell(cell);
	}

	@Nullable
	CellAddress getBookingPeriodCellAddress() {
		return getBookingPeriodCell();
	}

	@Nullable
	CellAddress getPostingDateCell() {
		return getBookingPeriodCell();
	}

	/* ----- valuation level ----- */

	byte getValuationLevelType() {
		// Absent key gives 1, the valuation level taken from the import.
		return (byte) getInt("valuationLevelType", 1);
	}

	void setValuationLevelType(byte type) {
		properties.setProperty("valuationLevelType", type);
	}

	byte getValuationLevelSource() {
		return getValuationLevelType();
	}

	@Nullable
	CellAddress getValuationLevelCell() {
		return getCell("valuationLevelCell");
	}

	void setValuationLevelCell(@Nullable CellAddress cell) {
		setCell("valuationLevelCell", cell);
	}

	@Nullable
	CellAddress getValuationLevelCellAddress() {
		return getValuationLevelCell();
	}

	/* ----- transaction currency ----- */

	@NotNull
	TransactionCurrencySource getTransactionCurrencySource() {
		String value = properties.getProperty("transactionCurrencySource");
		// Any other stored text must match a constant name exactly; valueOf throws
		// IllegalArgumentException otherwise.
		return value == null || value.isEmpty() ? TransactionCurrencySource.ACCOUNTING_AREA : TransactionCurrencySource.valueOf(value);
	}

	void setTransactionCurrencySource(@NotNull TransactionCurrencySource source) {
		properties.setProperty("transactionCurrencySource", source.name());
	}

	@Nullable
	CellAddress getTransactionCurrencyCell() {
		return getCell("transactionCurrencyCell");
	}

	void setTransactionCurrencyCell(@Nullable CellAddress cell) {
		setCell("transactionCurrencyCell", cell);
	}

	@Nullable
	CellAddress getTransactionCurrencyCellAddress() {
		return getTransactionCurrencyCell();
	}

	@Nullable
	Column getTransactionCurrencyColumn() {
		return getColumn("transactionCurrencyColumn");
	}

	void setTransactionCurrencyColumn(@Nullable Column column) {
		setColumn("transactionCurrencyColumn", column);
	}

	/* ----- rows ----- */

	/** Zero-based index of the first row read. */
	int getFromRowIndex() {
		// Absent key gives 0, the sheet's first row.
		return getInt("fromRowIndex", 0);
	}

	void setFromRowIndex(int index) {
		properties.setProperty("fromRowIndex", index);
	}

	int getFirstRow() {
		return getFromRowIndex();
	}

	/** Zero-based index of the last row read. */
	int getToRowIndex() {
		// Absent key gives MAX_ROW_INDEX, so without a setting the range runs to the last row a
		// sheet can hold.
		return getInt("toRowIndex", MAX_ROW_INDEX);
	}

	void setToRowIndex(int index) {
		properties.setProperty("toRowIndex", index);
	}

	int getLastRow() {
		return getToRowIndex();
	}

	boolean isSkipZeroValueRows() {
		// The key is skipZeroValues whatever the method name; absent it is true, and
		// SheetBasedParser then drops zero values instead of making entries for them.
		return getBoolean("skipZeroValues", true);
	}

	void setSkipZeroValueRows(boolean skip) {
		properties.setProperty("skipZeroValues", skip);
	}

	boolean isSkipZeroValues() {
		return isSkipZeroValueRows();
	}

	void setSkipZeroValues(boolean skip) {
		setSkipZeroValueRows(skip);
	}

	boolean isSkipZeroRows() {
		return isSkipZeroValueRows();
	}

	/* ----- columns ----- */

	@Nullable
	Column getAccountColumn() {
		return getColumn("accountColumn");
	}

	void setAccountColumn(@Nullable Column column) {
		setColumn("accountColumn", column);
	}

	@Nullable
	Column getAccountNameColumn() {
		return getColumn("accountNameColumn");
	}

	void setAccountNameColumn(@Nullable Column column) {
		setColumn("accountNameColumn", column);
	}

	/** The account key is the account name too; no name column is read. */
	boolean isAccountKeyAsName() {
		return getBoolean("accountKeyAsName", false);
	}

	void setAccountKeyAsName(boolean value) {
		properties.setProperty("accountKeyAsName", value);
	}

	boolean isAccountKeyNumeric() {
		return getBoolean("accountKeyNumeric", false);
	}

	void setAccountKeyNumeric(boolean value) {
		properties.setProperty("accountKeyNumeric", value);
	}

	boolean isAccountKeyPadded() {
		return getBoolean("accountKeyPadded", false);
	}

	void setAccountKeyPadded(boolean value) {
		properties.setProperty("accountKeyPadded", value);
	}

	int getAccountKeyLength() {
		// Absent key gives 0, as does the profit center key length below.
		return getInt("accountKeyLength", 0);
	}

	void setAccountKeyLength(int length) {
		properties.setProperty("accountKeyLength", length);
	}

	@Nullable
	Column getDebitColumn() {
		return getColumn("debitColumn");
	}

	void setDebitColumn(@Nullable Column column) {
		setColumn("debitColumn", column);
	}

	boolean isNegateDebit() {
		return getBoolean("negateDebit", false);
	}

	void setNegateDebit(boolean value) {
		properties.setProperty("negateDebit", value);
	}

	/** Only the debit column is read, as a single value. */
	boolean isSingleValue() {
		return getBoolean("singleValue", false);
	}

	void setSingleValue(boolean value) {
		properties.setProperty("singleValue", value);
	}

	@Nullable
	Column getCreditColumn() {
		return getColumn("creditColumn");
	}

	void setCreditColumn(@Nullable Column column) {
		setColumn("creditColumn", column);
	}

	boolean isNegateCredit() {
		return getBoolean("negateCredit", false);
	}

	void setNegateCredit(boolean value) {
		properties.setProperty("negateCredit", value);
	}

	boolean isProfitCentersEnabled() {
		return getBoolean("profitCentersEnabled", false);
	}

	void setProfitCentersEnabled(boolean value) {
		properties.setProperty("profitCentersEnabled", value);
	}

	@Nullable
	Column getProfitCenterColumn() {
		return getColumn("profitCenterColumn");
	}

	void setProfitCenterColumn(@Nullable Column column) {
		setColumn("profitCenterColumn", column);
	}

	@Nullable
	Column getProfitCenterNameColumn() {
		return getColumn("profitCenterNameColumn");
	}

	void setProfitCenterNameColumn(@Nullable Column column) {
		setColumn("profitCenterNameColumn", column);
	}

	boolean isProfitCenterKeyAsName() {
		return getBoolean("profitCenterKeyAsName", false);
	}

	void setProfitCenterKeyAsName(boolean value) {
		properties.setProperty("profitCenterKeyAsName", value);
	}

	boolean isProfitCenterKeyNumeric() {
		return getBoolean("profitCenterKeyNumeric", false);
	}

	void setProfitCenterKeyNumeric(boolean value) {
		properties.setProperty("profitCenterKeyNumeric", value);
	}

	boolean isProfitCenterKeyPadded() {
		return getBoolean("profitCenterKeyPadded", false);
	}

	void setProfitCenterKeyPadded(boolean value) {
		properties.setProperty("profitCenterKeyPadded", value);
	}

	int getProfitCenterKeyLength() {
		return getInt("profitCenterKeyLength", 0);
	}

	void setProfitCenterKeyLength(int length) {
		properties.setProperty("profitCenterKeyLength", length);
	}

	boolean isAccountTypeEnabled() {
		// Each enable flag has its own key, apart from its column: setting a column leaves the
		// flag unchanged, and none of these getters check the other.
		return getBoolean("accountTypeEnabled", false);
	}

	void setAccountTypeEnabled(boolean value) {
		properties.setProperty("accountTypeEnabled", value);
	}

	@Nullable
	Column getAccountTypeColumn() {
		return getColumn("accountTypeColumn");
	}

	void setAccountTypeColumn(@Nullable Column column) {
		setColumn("accountTypeColumn", column);
	}

	boolean isTransactionTypeEnabled() {
		return getBoolean("transactionTypeEnabled", false);
	}

	void setTransactionTypeEnabled(boolean value) {
		properties.setProperty("transactionTypeEnabled", value);
	}

	@Nullable
	Column getTransactionTypeColumn() {
		return getColumn("transactionTypeColumn");
	}

	void setTransactionTypeColumn(@Nullable Column column) {
		setColumn("transactionTypeColumn", column);
	}

	boolean isLegalEntityPartnerEnabled() {
		// Absent key gives false, like every other flag in this class except skipZeroValues.
		return getBoolean("legalEntityPartnerEnabled", false);
	}

	void setLegalEntityPartnerEnabled(boolean value) {
		properties.setProperty("legalEntityPartnerEnabled", value);
	}

	@Nullable
	Column getLegalEntityPartnerColumn() {
		return getColumn("legalEntityPartnerColumn");
	}

	void setLegalEntityPartnerColumn(@Nullable Column column) {
		setColumn("legalEntityPartnerColumn", column);
	}
}
