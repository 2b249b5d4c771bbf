/*
 * Builds a SuSaDocument from one sheet in a single parse call: the import type and default profit
 * center flag come from the settings, readHead then scans for the header row and records where
 * each keyword column and each date column sits, and readRow turns every following row into
 * entries. Entries are grouped through getOrCreateEvent into one event per date, currency and
 * valuation level, and the events go into the document only after the last row. The column indexes
 * and date map are state filled by readHeaderRow, so readRow only works after readHead has
 * returned. Each row checks the logger for a user abort.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.SuSaDocument.BusinessEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;

/**
 * Reads a sheet with keywords in the extended form: the header row is the first row with the
 * account keyword in one of its cells. Its other cells name the column below by keyword (profit
 * center, partner, transaction type, transaction currency, valuation level) or hold the booking
 * day of a value column. Each row below with an account gives one entry per non-zero value.
 * Above the header, column A may hold the balance or the auto booking keyword, which set the
 * import type as in the simple keyword form.
 */
final class SheetBasedParser {

	/**
	 * Cell texts are matched by passing the Token.enhance form of the cell text to contains on
	 * these tokens.
	 */
	private static final Token accountToken = SummaTokens.Dimensions.ACCOUNT;
	private static final Token profitCenterToken = SummaTokens.Dimensions.PROFIT_CENTER;
	private static final Token partnerToken = SummaTokens.Dimensions.LEGALENTITYPARTNER;
	private static final Token transactionTypeToken = SummaTokens.Dimensions.TRANSACTION_TYPE;
	private static final Token currencyToken = SummaTokens.Dimensions.TRANSACTION_CURRENCY;
	private static final Token valuationLevelToken = SummaTokens.Dimensions.VALUATION_LEVEL;
	private static final Token saldoToken = SummaTokens.ImportTypes.SUSA_SALDO;
	private static final Token autoBookingToken = SummaTokens.ImportTypes.AUTO_BOOKING;

	private final SummaExcelParser parser;
	private final SEPContext context;
	private final ExcelSheet sheet;

	/**
	 * -1 marks a keyword absent from the header; text() then returns null for that column.
	 */
	private int accountColumn = -1;
	private int profitCenterColumn = -1;
	private int partnerColumn = -1;
	private int transactionTypeColumn = -1;
	private int currencyColumn = -1;
	private int valuationLevelColumn = -1;
	/**
	 * Insertion order keeps the date columns left to right, so each row's entries are made in
	 * column order.
	 */
	private final Map<Integer, Date> dateByColumn = new LinkedHashMap<>();
	/** One event per booking day, currency and valuation level, in the order first met. */
	private final Map<List<Object>, BusinessEvent> events = new LinkedHashMap<>();

	SheetBasedParser(SummaExcelParser parser, SEPContext context, ExcelSheet sheet) {
		this.parser = parser;
		this.context = context;
		this.sheet = sheet;
	}

	SuSaDocument parse(ProcessLogger logger) throws ImportParseException, UserAbortedException {
		SuSaDocument document = new SuSaDocument();
		// Only the starting value: a balance or auto booking keyword above the header replaces it
		// in readHead.
		document.setImportType(context.getImportType());
		document.setUseDefaultProfitCenterForBalanceAccounts(context.isUseDefaultProfitCenterForBalanceAccounts());

		int headerRow = readHead(document, logger);
		ProcessLogger dataLogger = logger.logProcess(UIText.DE("Werte einlesen"));
		int dataRowCount = 0;
		// Runs to the sheet's row count; only rows with an account add to the logged data row
		// count.
		for (int rowIndex = headerRow + 1; rowIndex < sheet.getRowCount(); rowIndex++) {
			dataLogger.checkUserAborted();
			if (readRow(sheet.getOrCreateRow(rowIndex), dataLogger)) {
				dataLogger.updateDataRowCount(++dataRowCount);
			}
		}
		// Events follow the order in which their key first appeared while reading rows.
		for (BusinessEvent event : events.values()) {
			document.addBusinessEvent(event);
		}
		return document;
	}

	/** Reads the keywords above and in the header row; returns the header row's index. */
	private int readHead(SuSaDocument document, ProcessLogger logger) throws ImportParseException, UserAbortedException {
		// Both flags persist across rows, so the two keywords clash even when they stand in
		// different rows.
		boolean saldo = false;
		boolean autoBooking = false;
		for (int rowIndex = 0; rowIndex < sheet.getRowCount(); rowIndex++) {
			logger.checkUserAborted();
			ExcelRow row = sheet.getOrCreateRow(rowIndex);
			// The header test comes first, so a header row with a keyword in column A is never
			// taken as an import type keyword.
			if (isHeaderRow(row)) {
				readHeaderRow(row);
				return rowIndex;
			}
			String token = Token.enhance(row.getOrCreateCell(0).getStringValue());
			if (token.isEmpty()) {
				continue;
			}
			// Other non-empty texts in column A have no effect beyond the debug log.
			if (saldoToken.contains(token)) {
				saldo = true;
				document.setImportType(SuSaDocument.TYPE_SUSA_SALDO);
			} else if (autoBookingToken.contains(token)) {
				autoBooking = true;
				document.setImportType(SuSaDocument.TYPE_AUTOBOOKING);
			}
			// Thrown at the row where the second kind appears, naming that row's token: balance in
			// row 1 and auto booking in row 3 fail at row 3 with the auto booking keyword.
			if (saldo && autoBooking) {
				throw new ImportParseException(UIText.textDE("Das Schlüsselwort '%1' darf nicht in Kombination mit Auto-Buchungen verwandt werden!")
						.param("%1", TextBlock.valueOf(token)).build());
			}
			logger.logDebug(TextBlock.safeValueOf("token: " + token));
		}
		// Reached only when no row holds the account keyword in any cell.
		throw new ImportParseException(UIText.textDE("Das Arbeitsblatt '%1' enthält keine Kopfzeile mit dem Schlüsselwort '%2'!")
				.param("%1", Text.safeValueOf(sheet.getName()))
				.param("%2", TextBlock.valueOf(accountToken.toString())).build());
	}

	private boolean isHeaderRow(ExcelRow row) {
		for (int column = 0; column < row.getColumnCount(); column++) {
			if (accountToken.contains(Token.enhance(row.getOrCreateCell(column).getStringValue()))) {
				return true;
			}
		}
		return false;
	}

	private void readHeaderRow(ExcelRow row) throws ImportParseException {
		for (int column = 0; column < row.getColumnCount(); column++) {
			ExcelCell cell = row.getOrCreateCell(column);
			// A cell holding a timestamp is a date column and is never read as a keyword.
			UTC utc = (UTC) UTC.TYPE.convert(cell.getTimeStampData());
			if (!utc.isNIL()) {
				dateByColumn.put(column, utc.getDate());
				continue;
			}
			String token = Token.enhance(cell.getStringValue());
			if (token.isEmpty()) {
				continue;
			}
			// The first matching token in this order wins, so a text matching several keywords
			// sets only the first column.
			if (accountToken.contains(token)) {
				accountColumn = setOnce(accountColumn, column, token, row);
			} else if (profitCenterToken.contains(token)) {
				profitCenterColumn = setOnce(profitCenterColumn, column, token, row);
			} else if (partnerToken.contains(token)) {
				partnerColumn = setOnce(partnerColumn, column, token, row);
			} else if (transactionTypeToken.contains(token)) {
				transactionTypeColumn = setOnce(transactionTypeColumn, column, token, row);
			} else if (currencyToken.contains(token)) {
				currencyColumn = setOnce(currencyColumn, column, token, row);
			} else if (valuationLevelToken.contains(token)) {
				valuationLevelColumn = setOnce(valuationLevelColumn, column, token, row);
			} else {
				// Any other non-empty text fails the whole import instead of being ignored.
				throw new ImportParseException(UIText.textDE("Zelle %1: Unbekanntes Schlüsselwort '%2'!")
						.param("%1", Text.safeValueOf(ExcelUtil.getCellName(row.getRowIndex(), column)))
						.param("%2", TextBlock.valueOf(token)).build());
			}
		}
		// Without a date column no row could give an entry, so the header is rejected.
		if (dateByColumn.isEmpty()) {
			throw new ImportParseException(UIText.textDE("In Zeile %1 ist kein Buchungsdatum angegeben!")
					.param("%1", row.getRowIndex() + 1).build());
		}
	}

	private static int setOnce(int current, int column, String token, ExcelRow row) throws ImportParseException {
		// The account keyword in columns B and E: the first call returns 1, the second finds
		// current 1 and throws with the one-based row number.
		if (current != -1) {
			throw new ImportParseException(UIText.textDE("Das Schlüsselwort '%1' ist mehrfach in Zeile %2 enthalten!")
					.param("%1", TextBlock.valueOf(token))
					.param("%2", row.getRowIndex() + 1).build());
		}
		return column;
	}

	/** Adds the row's entries; false for a row without an account. */
	private boolean readRow(ExcelRow row, ProcessLogger logger) throws ImportParseException {
		// Rows without an account are skipped and not counted, whatever their other cells hold.
		String account = text(row, accountColumn);
		if (account == null) {
			return false;
		}
		String profitCenter = text(row, profitCenterColumn);
		String partner = text(row, partnerColumn);
		String transactionType = text(row, transactionTypeColumn);
		String currency = text(row, currencyColumn);
		String valuationLevel = text(row, valuationLevelColumn);
		StringBuilder log = new StringBuilder("line ").append(row.getRowIndex() + 1).append(", Account: ").append(account)
				.append(", CC: ").append(profitCenter).append(", LEP: ").append(partner).append(", TT: ").append(transactionType);
		for (Map.Entry<Integer, Date> column : dateByColumn.entrySet()) {
			double value;
			try {
				// ExcelException is rewrapped with its message data, so a bad value cell fails the
				// import.
				value = row.getOrCreateCell(column.getKey()).getDoubleValue();
			} catch (ExcelException ex) {
				throw new ImportParseException(ex.getMessageData(), ex);
			}
			log.append(", Value: ").append(new com.calnolio.lisa.util.DoubleNumber(value, 2, true));
			// A zero is kept while skipZeroValues is off, which gives an entry with value 0.
			if (MathUtil.isZero(value) && context.isSkipZeroValues()) {
				continue;
			}
			BusinessEvent.Entry entry = new BusinessEvent.Entry();
			entry.setAccountName(account);
			entry.setProfitCenterName(profitCenter);
			entry.setLegalEntityPartner(partner);
			entry.setTransactionType(transactionType);
			entry.setDoubleValue(value);
			// Two date columns over rows all in one currency without a level give two events, each
			// collecting one entry per row.
			getOrCreateEvent(column.getValue(), currency, valuationLevel).addEntry(entry);
		}
		logger.logDebug(TextBlock.safeValueOf(log.toString()));
		return true;
	}

	private BusinessEvent getOrCreateEvent(Date bookingDay, String currency, String valuationLevel) {
		// A list key compares its elements with equals and allows null, so rows without currency
		// or level share one event per date.
		List<Object> key = new ArrayList<>();
		key.add(bookingDay);
		key.add(currency);
		key.add(valuationLevel);
		BusinessEvent event = events.get(key);
		if (event == null) {
			event = new BusinessEvent();
			event.setTimeLevel(parser.getImportTimeLevel());
			// A null level falls back to the parser's import valuation level, while the key keeps
			// null, so this event stays apart from one keyed by that level's text.
			if (valuationLevel == null) {
				event.setValuationLevel(parser.getImportValuationLevel());
			} else {
				event.setValuationLevel(valuationLevel);
			}
			event.setBookingDay(bookingDay);
			event.setTransactionCurrency(currency);
			events.put(key, event);
		}
		return event;
	}

	/** The trimmed text of the cell, null where the column is absent or the cell empty. */
	private static String text(ExcelRow row, int column) {
		if (column == -1) {
			return null;
		}
		String value = row.getOrCreateCell(column).getStringValue();
		// Whitespace-only cells count as empty, so such an account cell skips the row.
		return StringUtil.isEmpty(value) || value.trim().isEmpty() ? null : value.trim();
	}
}
