/*
 * Reads one spreadsheet of balances into a SuSaDocument in two passes. readRows walks the rows and
 * acts on the keyword in the first column. The booking-day row fixes which columns hold which
 * dates. Each account row adds its nonzero values per date column. The other keywords set the
 * currency, switch the import mode or start a fresh set of events for the next company. Per-column
 * BusinessEventBuilders collect entries while reading, and startValueReading moves the current set
 * into businessEvents before creating new ones. addBusinessEvents then turns each builder that has
 * entries into a document BusinessEvent and sets the import type.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.SuSaDocument.BusinessEvent;
import com.calnolio.summa.shared.container.TechnicalConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.num.FormattedFloat64;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.NotNull;

final class SummaSheetImporter {

    /**
     * Local aliases of the shared keyword tokens; each row's normalised column-A text is matched
     * against them with contains.
     */
    private static final Token accountToken;
    private static final Token saldoToken;
    private static final Token autoBookingToken;
    private static final Token bookingDayToken;
    private static final Token currencyToken;
    private static final Token nextCompanyToken;

    static {
        accountToken = SummaTokens.Dimensions.ACCOUNT;
        saldoToken = SummaTokens.ImportTypes.SUSA_SALDO;
        autoBookingToken = SummaTokens.ImportTypes.AUTO_BOOKING;
        bookingDayToken = SummaTokens.Parsers.BOOKING_DAY;
        currencyToken = SummaTokens.Dimensions.TRANSACTION_CURRENCY;
        nextCompanyToken = SummaTokens.Parsers.NEXT_COMPANY;
    }

    /**
     * Builders of finished company blocks, plus the last block once readRows ends;
     * addBusinessEvents reads only this list.
     */
    private final List<BusinessEventBuilder> businessEvents = new ArrayList<>();

    /**
     * Builders of the company block being read, keyed by the same column indexes as dateByColumn
     * and replaced as a whole set by startValueReading.
     */
    private final Map<Integer, BusinessEventBuilder> eventsByColumn = new HashMap<>();
    /**
     * Maps a sheet column index to its booking date. readDates fills it once and it is never
     * cleared, so every company block uses the same date columns.
     */
    private final Map<Integer, Date> dateByColumn = new HashMap<>();
    private final SuSaDocument document = new SuSaDocument();
    private final SEPContext context;
    private final SummaExcelParser parser;
    private final ExcelSheet sheet;
    /**
     * Set by startValueReading. readBookingLine relies on it, which holds because account rows are
     * rejected before the booking-day row.
     */
    private ProcessLogger dataLogger;
    private int dataRowCount;
    /**
     * Set by the saldo and auto-booking keywords. readRows refuses to set both, so at most one of
     * them decides the import type.
     */
    private boolean cumulated = false;
    private boolean autoBooking = false;

    SummaSheetImporter(SummaExcelParser parser, SEPContext context, ExcelSheet sheet) {
        this.context = context;
        this.parser = parser;
        this.sheet = sheet;
    }

    /**
     * The order matters: addBusinessEvents needs businessEvents as completed by the last step of
     * readRows. The technical flag only decides whether each entry gets an account attribute
     * config.
     */
    SuSaDocument parse(boolean technical, ProcessLogger processLogger) throws ImportParseException, UserAbortedException {
        readRows(processLogger);

        addBusinessEvents(technical);

        document.setUseDefaultProfitCenterForBalanceAccounts(this.context.isUseDefaultProfitCenterForBalanceAccounts());

        return document;
    }

    private void addBusinessEvents(boolean technical) throws ImportParseException {
        for (BusinessEventBuilder builder : businessEvents) {
            // Builders without entries are dropped, for example a date column where every account
            // row held zero, so no empty event reaches the document.
            if (!builder.entries.isEmpty()) {
                BusinessEvent businessEvent = new BusinessEvent();

                businessEvent.setTimeLevel(parser.getImportTimeLevel());
                businessEvent.setValuationLevel(parser.getImportValuationLevel());
                businessEvent.setBookingDay(builder.bookingDay);
                businessEvent.setTransactionCurrency(builder.currency);

                document.addBusinessEvent(businessEvent);

                for (BusinessEventBuilder.EntryRecord entryRecord : builder.entries) {
                    BusinessEvent.Entry entry = new BusinessEvent.Entry();
                    businessEvent.addEntry(entry);
                    // Stays null when not technical and is passed to setAccountName as null.
                    TechnicalConfig cfg = null;
                    if (technical) {
                        cfg = new TechnicalConfig();
                        // Uses only the first four characters of the account text. Shorter account
                        // texts are used whole.
                        cfg.setAttribute(
                                "accountID",
                                XMLUtil.toString(entryRecord.account.substring(0, Math.min(4, entryRecord.account.length())))
                        );
                    }

                    entry.setDoubleValue(entryRecord.value);
                    entry.setAccountName(entryRecord.account, cfg);
                    entry.setProfitCenterName(entryRecord.profitCenter);
                    entry.setLegalEntityPartner(entryRecord.legalEntityPartner);
                    entry.setTransactionType(entryRecord.transactionType);
                }
            }
        }

        // cumulated is checked first, though readRows never lets both flags be set. With neither
        // flag set, the import type is left as the new document has it.
        if (cumulated) {
            document.setImportType(SuSaDocument.TYPE_SUSA_SALDO);
            return;
        }

        if (autoBooking) {
            document.setImportType(SuSaDocument.TYPE_AUTOBOOKING);
        }
    }

    private void readRows(ProcessLogger processLogger) throws ImportParseException, UserAbortedException {

        boolean dates = false;
        boolean saldoTokenFound = false;
        boolean autoBookingTokenFound = false;
        boolean currencyMarkeFound = false;

        int rowCount = sheet.getRowCount();

        // Every index below the row count is visited; a row whose normalised first cell is empty
        // is skipped without error.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            // Checked once per row so the user can cancel a long sheet between rows; this throws
            // UserAbortedException.
            processLogger.checkUserAborted();
            ExcelRow row = sheet.getOrCreateRow(rowIndex);

            ExcelCell firstColumn = row.getOrCreateCell(SheetColumn.A_COLUMN.ordinal());

            String stringValue = firstColumn.getStringValue();

            String token = Token.enhance(stringValue);

            if (token.length() > 0) {

                // The booking-day row may occur only once and must come before any currency,
                // account or next-company row, each of which checks dates.
                if (bookingDayToken.contains(token)) { // dates

                    if (dates) {
                        UIText text = UIText.textDE("Das Schlüsselwort '%1' ist mehrfach in der ersten Spalte des Arbeitsblatts '%2' enthalten!")
                                .param("%1", TextBlock.valueOf(token))
                                .param("%2", Text.safeValueOf(sheet.getName()))
                                .build();

                        throw new ImportParseException(text);
                    }

                    dates = true;

                    // readDates must run before startValueReading, because the builders are made
                    // from the dates just read; in the reverse order there would be no builder for
                    // any date column.
                    readDates(row, rowIndex, processLogger.logProcess(UIText.DE("Buchungsmonate einlesen")));

                    startValueReading(processLogger);

                } else if (currencyToken.contains(token)) { // transaction currency

                    if (currencyMarkeFound) {
                        UIText text = UIText.textDE("Das Schlüsselwort '%1' ist mehrfach in der ersten Spalte des Arbeitsblatts '%2' enthalten!")
                                .param("%1", TextBlock.valueOf(token))
                                .param("%2", Text.safeValueOf(sheet.getName()))
                                .build();

                        throw new ImportParseException(text);
                    }

                    currencyMarkeFound = true;

                    if (!dates) {
                        UIText text = UIText.textDE("Vor dem Schlüsselwort '%1' muss das Schlüsselwort '%2' in der ersten Spalte enthalten sein!")
                                .param("%1", TextBlock.valueOf(token))
                                .param("%2", TextBlock.valueOf(bookingDayToken.toString()))
                                .build();

                        throw new ImportParseException(text);
                    }


                    // Sets the currency on the current company's builders, one cell per date
                    // column.
                    readValues(row, processLogger.logProcess(UIText.DE("Transaktionswährungen einlesen")));

                } else if (accountToken.contains(token)) {

                    if (!dates) {
                        UIText text = UIText.textDE("Vor dem Schlüsselwort '%1' muss das Schlüsselwort '%2' in der ersten Spalte enthalten sein!")
                                .param("%1", TextBlock.valueOf(token))
                                .param("%2", TextBlock.valueOf(bookingDayToken.toString()))
                                .build();

                        throw new ImportParseException(text);
                    }

                    // There is no duplicate check, so any number of account rows may follow, each
                    // adding at most one entry per date column.
                    readBookingLine(row, rowIndex);

                } else if (saldoToken.contains(token)) {

                    if (saldoTokenFound) {
                        UIText text = UIText.textDE("Das Schlüsselwort '%1' darf in der ersten Spalte nur einmal enthalten sein!")
                                .param("%1", TextBlock.valueOf(token))
                                .build();

                        throw new ImportParseException(text);
                    }

                    // Saldo and auto-booking exclude each other whichever comes first; this check
                    // covers auto-booking seen before saldo, and the auto-booking branch covers
                    // the reverse order.
                    if (autoBooking) {
                        UIText text = UIText.textDE("Das Schlüsselwort '%1' darf nicht in Kombination mit Auto-Buchungen verwandt werden!")
                                .param("%1", TextBlock.valueOf(token))
                                .build();

                        throw new ImportParseException(text);
                    }

                    saldoTokenFound = true;
                    cumulated = true;

                    processLogger.logDebug(TextBlock.safeValueOf("token: " + token));

                } else if (autoBookingToken.contains(token)) {

                    if (autoBookingTokenFound) {
                        UIText text = UIText.textDE("Das Schlüsselwort '%1' darf in der ersten Spalte nur einmal enthalten sein!")
                                .param("%1", TextBlock.valueOf(token))
                                .build();

                        throw new ImportParseException(text);
                    }

                    if (cumulated) {
                        UIText text = UIText.textDE("Das Schlüsselwort '%1' darf nicht in Kombination mit kumulierten Werten verwandt werden!")
                                .param("%1", TextBlock.valueOf(token))
                                .build();

                        throw new ImportParseException(text);
                    }

                    autoBookingTokenFound = true;
                    autoBooking = true;

                    processLogger.logDebug(TextBlock.safeValueOf("token: " + token));

                } else if (nextCompanyToken.contains(token)) {

                    if (!dates) {
                        UIText text = UIText.textDE("Vor dem Schlüsselwort '%1' muss das Schlüsselwort '%2' in der ersten Spalte enthalten sein!")
                                .param("%1", TextBlock.valueOf(token))
                                .param("%2", TextBlock.valueOf(bookingDayToken.toString()))
                                .build();

                        throw new ImportParseException(text);
                    }

                    // Closes the current company block. Its builders move to businessEvents and
                    // new empty builders are made for the same date columns; this keyword may
                    // occur any number of times.
                    startValueReading(processLogger);

                    processLogger.logDebug(TextBlock.safeValueOf("token: " + token));

                } else {

                    // rowIndex is zero-based, so the first sheet row is reported as A1.
                    UITextBlock block = UITextBlock.textDE("Zelle A%1: Unbekanntes Schlüsselwort '%2'!")
                            .param("%1", Text.valueOf(String.valueOf(rowIndex + 1)))
                            .param("%2", TextBlock.valueOf(token))
                            .build();

                    throw new ImportParseException(block);
                }
            }
        }

        // Hands over the builders of the last company block; without this step the final block's
        // entries would never reach the document.
        businessEvents.addAll(eventsByColumn.values());
    }

    private int countDates() {
        return dateByColumn.size();
    }

    /**
     * Column layout of the sheet. Each constant's ordinal is its zero-based column index, and
     * A_COLUMN holds the keywords.
     */
    private enum SheetColumn {
        A_COLUMN,
        PROFITCENTER,
        ACCOUNT_NR_AND_NAME,
        LEGALENTITYPARTNER,
        TRANSACTIONTYPE,
        START_VALUE_COLUMN
    }

    private void readDates(ExcelRow row, int rowIndex, ProcessLogger logger) throws ImportParseException, UserAbortedException {

        int cols = row.getColumnCount();

        // The loop starts at index 3, but the check below skips cells before START_VALUE_COLUMN
        // (index 5), so dates are effectively read from index 5 onward.
        for (int columnIndex = SheetColumn.A_COLUMN.ordinal() + 3; columnIndex < cols; columnIndex++) {
            ExcelCell cell = row.getOrCreateCell(columnIndex);

            if (cell.getColumnIndex() >= SheetColumn.START_VALUE_COLUMN.ordinal()) {

                UTC utc = (UTC) UTC.TYPE.convert(cell.getTimeStampData());

                // Reading stops at the first cell without a date, so date columns must be
                // contiguous. For example, dates at indexes 5, 6 and 7 with index 8 empty give
                // three columns, and a date at index 9 is ignored.
                if (!utc.isNIL()) {
                    logger.logDebug(TextBlock.safeValueOf(
                            "column " +
                                    ExcelUtil.getColumnName(cell.getColumnIndex()) +
                                    ": " +
                                    utc.getDate().format(BaseLocaleManager.getDataFormatContext()).stringValue()));

                    dateByColumn.put(columnIndex, utc.getDate());
                } else {
                    break;
                }
            }
        }

        // Also reached when index 5 itself holds no date, because the loop stops right there.
        if (countDates() == 0) {
            UIText text = UIText.textDE("In Zeile %1 ist ab Spalte %2 kein Buchungsdatum angegeben!")
                    .param("%1", rowIndex + 1)
                    .param(
                            "%2",
                            Text.safeValueOf(
                                    ExcelUtil.getColumnName(SheetColumn.START_VALUE_COLUMN.ordinal())
                            )
                    )
                    .build();
            throw new ImportParseException(text);
        }
    }

    private void readValues(ExcelRow row, ProcessLogger processLogger) throws UserAbortedException, ImportParseException {
        // Only date columns are read; other cells in the row are ignored, and an empty cell leaves
        // that builder's currency null.
        for (Integer columnIndex : dateByColumn.keySet()) {
            ExcelCell cell = row.getOrCreateCell(columnIndex);

            String value = cell.getStringValue();

            if (value != null && !value.isEmpty()) {
                processLogger.logDebug(
                        TextBlock.safeValueOf(
                                "column " + ExcelUtil.getColumnName(cell.getColumnIndex()) + ": " + value
                        )
                );
                // A builder exists for every key of dateByColumn, because startValueReading ran
                // right after readDates.
                BusinessEventBuilder eventBuilder = eventsByColumn.get(columnIndex);
                eventBuilder.setCurrency(value);
            }
        }
    }

    private void readBookingLine(ExcelRow row, int rowIndex) throws ImportParseException, UserAbortedException {
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();

        builder.append("line ").append(String.valueOf(rowIndex + 1));

        // Columns are found by SheetColumn ordinal: profit center 1, account 2, partner 3,
        // transaction type 4, and values from 5.
        String profitCenter = row.getOrCreateCell(SheetColumn.PROFITCENTER.ordinal()).getStringValue();

        // An empty profit center defaults to "Standard", while an empty partner or transaction
        // type becomes null instead.
        if (StringUtil.isEmpty(profitCenter)) {
            profitCenter = "Standard";
        }

        builder	.append(", CC: ").append(profitCenter);

        String account = row.getOrCreateCell(SheetColumn.ACCOUNT_NR_AND_NAME.ordinal()).getStringValue();

        builder.append(", Account: ").append(account);

        // The account is mandatory, and a row without one aborts the whole import.
        if (StringUtil.isEmpty(account)) {
            UIText text = UIText.textDE("Keine Kontobezeichnung in Spalte %1, Zeile %2!")
                    .param("%1", Text.safeValueOf(ExcelUtil.getColumnName(SheetColumn.ACCOUNT_NR_AND_NAME.ordinal())))
                    .param("%2", rowIndex + 1).build();
            throw new ImportParseException(text);
        }

        String legalEntityPartner = row.getOrCreateCell(SheetColumn.LEGALENTITYPARTNER.ordinal()).getStringValue();

        if (StringUtil.isEmpty(legalEntityPartner)) {
            legalEntityPartner = null;
        }

        builder.append(", LEP: ").append(legalEntityPartner);

        String transactionType = row.getOrCreateCell(SheetColumn.TRANSACTIONTYPE.ordinal()).getStringValue();

        if (StringUtil.isEmpty(transactionType)) {
            transactionType = null;
        }

        builder.append(", TT: ").append(transactionType);

        for (Integer col : dateByColumn.keySet()) {
            // Every date column's value is logged, zeros included, but only nonzero values become
            // entries. For example, the values 0, 12.5 and 0 give a single entry in the second
            // date column's builder.
            double value = SummaExcelParser.readNumber(row.getOrCreateCell(col));

            builder.append(", Value: ").append(FormattedFloat64.valueOf(value, 2, true));

            if (!MathUtil.isZero(value)) {
                eventsByColumn.get(col).addEntry(
                        new BusinessEventBuilder.EntryRecord(
                                profitCenter,
                                account,
                                legalEntityPartner,
                                transactionType,
                                value
                        )
                );
            }
        }

        // Counts the account rows of the current company block; startValueReading resets it to
        // zero.
        dataLogger.updateDataRowCount(++dataRowCount);

        dataLogger.logDebug(builder.toUITextBlock());
    }

    /**
     * Runs for the booking-day row and for each next-company row. It moves the previous set (empty
     * on the first call) into businessEvents, then creates one builder per date column with that
     * column's date as booking day.
     */
    private void startValueReading(ProcessLogger processLogger) throws UserAbortedException {
        dataLogger = processLogger.logProcess(UIText.DE("Werte einlesen"));
        dataRowCount = 0;
        businessEvents.addAll(eventsByColumn.values());
        eventsByColumn.clear();
        for (Map.Entry<Integer, Date> entry : dateByColumn.entrySet()) {
            BusinessEventBuilder eventBuilder = new BusinessEventBuilder(entry.getValue());

            eventsByColumn.put(entry.getKey(), eventBuilder);
        }
    }

    /**
     * Collects one date column's entries for one company block before they become a BusinessEvent.
     * The booking day is fixed, while the currency is optional and may stay null.
     */
    private static class BusinessEventBuilder {
        private final List<EntryRecord> entries = new ArrayList<>();
        private @NotNull
        final Date bookingDay;
        private String currency;

        private BusinessEventBuilder(@NotNull Date bookingDay) {
            this.bookingDay = bookingDay;
        }

        void setCurrency(String currency) {
            this.currency = currency;
        }

        /**
         * Holds one nonzero value of an account row together with that row's profit center,
         * account, partner and transaction type.
         */
        private static class EntryRecord {
            private String profitCenter;
            private String account;
            private String legalEntityPartner;
            private String transactionType;
            private double value;

            private EntryRecord(String profitCenter, String account, String legalEntityPartner, String transactionType, double value) {
                this.profitCenter = profitCenter;
                this.account = account;
                this.legalEntityPartner = legalEntityPartner;
                this.transactionType = transactionType;
                this.value = value;
            }
        }

        private void addEntry(EntryRecord entry) {
            entries.add(entry);
        }

    }
}
