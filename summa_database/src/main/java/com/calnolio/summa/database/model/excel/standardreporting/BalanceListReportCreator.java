/*
 * Builds a balance-list workbook with one sheet per selected consolidatable, each listing the
 * bookable accounts of every non-statistic general ledger against four period columns of two cells
 * each. fillReport resolves the levels and consolidatables, then for each one creates a
 * ValueProperties, appends a sheet, collects Row objects in addLedgerRows, renders them top to
 * bottom and sets the print layout. Rows are collected before any is rendered. AccountRow fetches
 * its values on construction, so empty accounts can be dropped and the sheet's decimals raised
 * before each SumRow reads them. Every Row appends cells left to right through appendCell, so all
 * row types share one column layout.
 */
package com.calnolio.summa.database.model.excel.standardreporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;

import calnolio.plaf.jre.service.excel.format.ExcelDoubleDataFormat;
import calnolio.plaf.jre.service.excel.poi.POICell;
import calnolio.plaf.jre.service.excel.poi.POIRow;
import calnolio.plaf.jre.service.excel.poi.POISheet;
import calnolio.plaf.jre.service.excel.poi.POIWorkbook;
import calnolio.service.excel.ExcelCellRegion;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelFormulaFactory;
import calnolio.service.excel.ExcelPrintSetup;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelSheetHeader;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;

/**
 * Has no instance fields; all a sheet needs is passed down explicitly or held in the per-sheet
 * ValueProperties and the Row objects, so one instance can serve successive fillReport calls.
 */
public class BalanceListReportCreator implements StandardReportCreator
{

    /** Orders by the names as displayed (in the order of the display locale), ties by object ID. */
    private static final Comparator<Identifiable> BY_NAME = (a, b) -> {
        int byName = DisplayDataFormatContextManager.compare(a.getNameData(), b.getNameData());
        // Falling back to the object ID means only the same object compares as equal, so sorting
        // is repeatable even when two accounts share a display name.
        return byName != 0 ? byName : Long.compare(a.getObjectID(), b.getObjectID());
    };

    /**
     * @see com.calnolio.summa.database.model.excel.standardreporting.StandardReportCreator#fillReport(calnolio.service.excel.ExcelWorkbook, com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer)
     */
    @Override
    public void fillReport(ExcelWorkbook workbook, final StandardReportContainer container) throws ExcelException
    {
        // The cast assumes the caller passes a BalanceListReportContainer; any other
        // StandardReportContainer throws ClassCastException before any sheet is appended.
        final BalanceListReportContainer blContainer = (BalanceListReportContainer) container;
        // The container carries only views, so the model objects are fetched by object ID;
        // AccountRow later reads their IDs and DimensionRow their names.
        ValuationLevel v = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                blContainer.getValuationLevel().getObjectID());
        TimeLevel t = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                blContainer.getTimeLevel().getObjectID());
        final Period period = blContainer.getReportPeriod();

        // Each selected view is resolved to its model object and cast to FinancialValueHolder, in
        // a list presized to the set size; an empty set appends no sheets at all.
        Set<IdentifiableView> views = blContainer.getConsolidatableSet();
        List<FinancialValueHolder> consolidatables = new ArrayList<>(views.size());
        for (IdentifiableView view : views)
        {
            consolidatables
                    .add((FinancialValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                            view.getObjectID()));
        }
        // The order by name decides the order in which the per-consolidatable sheets are appended.
        consolidatables.sort(BY_NAME);

        for (FinancialValueHolder consolidatable : consolidatables)
        {
            // A display currency chosen in the container for this consolidatable wins; null means
            // none was chosen, and the display currency of the consolidatable's default
            // transaction currency is used instead.
            Long dispCurrOID = blContainer.getDisplayCurrencyOIDForConsolidatable(consolidatable.getObjectID());
            if (dispCurrOID == null)
            {
                dispCurrOID = consolidatable.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency()
                        .getObjectID();
            }
            // A fresh ValueProperties per consolidatable keeps the decimals maximum separate per
            // sheet, so one sheet's precision does not carry into the sum formats of the next.
            ValueProperties valueProperties = new ValueProperties(t, v, period, blContainer.isBookedAccountsOnly(),
                    dispCurrOID, blContainer.isSeparateAccountList());
            // The cast assumes the POI-based workbook; the sheet is named with the
            // consolidatable's translated name.
            POISheet sheet = ((POIWorkbook) workbook).appendSheet(translateName(consolidatable));
            // All general ledger workspaces are fetched again for every consolidatable, so each
            // sheet lists the same ledgers, with values that differ by consolidatable and display
            // currency.
            List<GeneralLedger> ledgers = SummaRoot.current().getWorkspaceManager()
                    .getAllWorkspaces(GeneralLedger.class);
            addLedgerRows(sheet, ledgers, consolidatable, valueProperties);
            // Must run after addLedgerRows, because the print area is computed from the sheet's
            // row count, which is final only once every row is rendered.
            setupPrintLayout(sheet);
        }
    }

    /**
     * Works in two phases: first a list of Row objects is assembled (header rows, then sections
     * per ledger, each followed by a SumRow when it kept any account), then the rows are inserted
     * and rendered by index. Because a SumRow's formula range counts back from its own position,
     * the order of the list is the order on the sheet.
     */
    private void addLedgerRows(POISheet sheet, List<GeneralLedger> ledgers, FinancialValueHolder consolidatable,
            ValueProperties valueProperties) throws ExcelException
    {
        // The same four columns drive every row; each Column renders as two cells, so with the two
        // leading account cells a row spans columns 0 to 9, which setupPrintLayout's print area
        // and widths assume.
        Column[] columns = new Column[] { new Column(valueProperties.getPeriod(), Column.TYPE_START),
                new Column(valueProperties.getPeriod(), Column.TYPE_INC_DEC_PERIOD),
                new Column(valueProperties.getPeriod(), Column.TYPE_INC_DEC_LAST),
                new Column(valueProperties.getPeriod(), Column.TYPE_END),
        };

        List<Row> rows = new ArrayList<>();
        // Rows 0 to 3 are fixed: an unbordered title, the dimension line, the column headers and
        // the two-cell subheadings; StringLabelRow freezes the panes below them.
        rows.add(new StringRow(UIName.DE("Summen- und Saldenliste"), false));
        rows.add(new DimensionRow(consolidatable, valueProperties));
        rows.add(new PeriodLabelRow());
        rows.add(new StringLabelRow());

        for (GeneralLedger ledger : ledgers)
        {
            // Ledgers flagged as statistic books contribute no rows at all.
            if (ledger.isStatisticBook())
            {
                continue;
            }

            // Separate mode gives the general ledger and each of its subledgers an own headed
            // section and sum row; otherwise all of a ledger's accounts share one section.
            if (valueProperties.isSeparateAccountList())
            {
                int count;
                // The heading is built from the ledger's name data through the %1 placeholder and
                // rendered later by StringRow in bold.
                NameData n = UIName.nameDE("Hauptbuch %1:").param("%1", ledger.getNameData()).build();
                count = addAccountSection(n, bookableAccounts(ledger.getAllAccounts()), rows, columns, consolidatable,
                        valueProperties);
                // A section whose accounts were all skipped gets no SumRow, since a range of zero
                // rows has nothing to sum; its heading rows stay.
                if (count > 0)
                {
                    // Decimals is read now, after this section's AccountRow constructors ran, so
                    // it is the largest digit count seen so far on this sheet. Example: accounts
                    // with 2 and 0 decimal digits give 2.
                    rows.add(new SumRow(count, valueProperties.getDecimals()));
                }

                // Subledgers follow in the order getSubLedgers yields them, each directly after
                // the general ledger's own section and sum row.
                for (Iterator<SubLedger> it = ledger.getSubLedgers(); it.hasNext();)
                {
                    SubLedger subLedger = it.next();
                    NameData nebenName;
                    if (valueProperties.isSeparateAccountList())
                    {
                        nebenName = UIName.nameDE("Nebenbuch %1:").param("%1", subLedger.getNameData()).build();
                    }
                    else
                    {
                        nebenName = Name.NIL;
                    }
                    count = addAccountSection(nebenName, bookableAccounts(subLedger.getAllAccounts()), rows, columns,
                            consolidatable, valueProperties);
                    if (count > 0)
                    {
                        rows.add(new SumRow(count, valueProperties.getDecimals()));
                    }
                }
            }
            else
            {
                NameData n;
                // Combine all accounts into one list
                IteratorUtil.MultipleIterator iterator = new IteratorUtil.MultipleIterator();
                // MultipleIterator chains the general ledger's accounts with every subledger's
                // accounts into one stream, so they are filtered, sorted and summed together.
                iterator.addIterator(ledger.getAllAccounts());
                for (Iterator<SubLedger> it = ledger.getSubLedgers(); it.hasNext();)
                {
                    iterator.addIterator(it.next().getAllAccounts());
                }

                n = UIName.DE("Haupt- und Nebenbuchkonten:");
                // One name-sorted section covers all accounts of this ledger, and its count sizes
                // the single SumRow below.
                int count = addAccountSection(n, bookableAccounts(iterator), rows, columns, consolidatable,
                        valueProperties);
                Column[] combinedColumns = new Column[4];
                combinedColumns[0] = columns[0];
                combinedColumns[1] = new Column(valueProperties.getPeriod(), Column.TYPE_DISABLED);
                combinedColumns[2] = combinedColumns[1];
                combinedColumns[3] = columns[0];

                if (count > 0)
                {
                    rows.add(new SumRow(count, valueProperties.getDecimals()));
                }
            }
        }

        // Inserting all rows at once before rendering lets each Row fetch its POIRow by index i,
        // so the sheet row index equals the position in the list.
        sheet.insertRows(0, rows.size());
        for (int i = 0; i < rows.size(); i++)
        {
            rows.get(i).render((POIRow) sheet.getOrCreateRow(i), sheet, columns);
        }

    }

    /**
     * Each account passes through filter, which returns the cast account for a BookableAccount and
     * null for any other; buildList gathers what the iterator yields into a list that
     * addAccountSection then sorts in place.
     */
    private List<BookableAccount> bookableAccounts(Iterator<Account> iterator)
    {
        return IteratorUtil.buildList(
                new IteratorUtil.TypeFilterIterator<BookableAccount, Account>(iterator) {
                    @Override
                    public BookableAccount filter(Account a)
                    {
                        return a instanceof BookableAccount ? (BookableAccount) a : null;
                    }
                });
    }

    /**
     * Appends a cell at the current right end of the row: with n cells present it inserts one at
     * index n and returns it. Every render method relies on this, so the order of calls decides
     * each cell's column.
     */
    private static POICell appendCell(POIRow row) throws ExcelException
    {
        int colIdx = row.getColumnCount();
        row.insertCells(colIdx, 1);
        return row.getOrCreateCell(colIdx);
    }

    /**
     * Adds one optional heading block and the account rows of one section to rows, and returns how
     * many account rows it added; the caller turns that count into the SumRow's range. A NIL name
     * adds no heading rows.
     */
    private int addAccountSection(@NotNull NameData sectionName, List<BookableAccount> accounts, List<Row> rows,
            Column[] columns, FinancialValueHolder consolidatable, ValueProperties valueProperties)
            throws ExcelException
    {
        if (!sectionName.isNIL())
        {
            // The heading is framed by two bordered empty rows so column borders and grey shading
            // run through the gap; these three rows sit above the accounts and stay outside the
            // sum range.
            rows.add(new EmptyRow());
            rows.add(new StringRow(sectionName, true));
            rows.add(new EmptyRow());
        }

        // Sorts the caller's list in place by name; the rows, and therefore the sum range, follow
        // that order.
        accounts.sort(BY_NAME);
        int count = 0;
        for (Account account : accounts)
        {
            AccountType at = account.getAccountType();
            assert at != null : "snh: account type is null";
            boolean isStatisticAccount = at.getValueType() == 1;
            // Constructing the row fetches its values and raises the sheet's decimals even when
            // the row is then skipped, so skipped accounts still widen the sum rows' number
            // format.
            AccountRow row = new AccountRow(account, consolidatable, valueProperties);
            // With bookedAccountsOnly off every account is listed; with it on, an account is
            // dropped only when all four column amounts are zero. count tracks exactly the rows
            // added, which stay contiguous for the SumRow after them.
            if (!valueProperties.isBookedAccountsOnly() || !row.isAllZero(columns))
            {
                rows.add(row);
                count++;
            }
        }

        return count;
    }

    /**
     * Reads the rendered row count, so it must run after all rows exist; the margin, page-counter
     * and footer codes are library constants passed as they stand.
     */
    private void setupPrintLayout(ExcelSheet sheet)
    {
        ExcelPrintSetup printSetup = sheet.getOrCreatePrintSetup();

        // The print area covers row 0 to the last row and columns 0 to 9: two account cells plus
        // four columns of two cells.
        printSetup.setPrintArea(0, 0, sheet.getRowCount() - 1, 9);
        printSetup.setMargin((byte) 1, 2.0);
        printSetup.setMargin((byte) 2, 2.0);
        printSetup.setMargin((byte) 3, 2.0);
        printSetup.setMargin((byte) 4, 2.0);
        // Rows 0 to 4 repeat at the top of each printed page, covering the fixed header rows.
        printSetup.setPrintRepeatingRows(0, 4);

        printSetup.setAutobreaks(true);
        // Fits the sheet to one page wide while allowing up to 50 pages tall, with automatic page
        // breaks between them.
        printSetup.setPrintFitHeight(50);
        printSetup.setPrintFitWidth(1);

        printSetup.setPrintLandscape(true);

        // Column 0 holds the account number, column 1 the account name, and columns 2 to 9 the
        // value cell pairs.
        sheet.setColumnWidth(0, 50);
        sheet.setColumnWidth(1, 400);
        for (int i = 2; i <= 9; i++)
        {
            sheet.setColumnWidth(i, 110);
        }

        // The footer names the session user and the model key in angle brackets, then the current
        // date and the time as hours and minutes; the time is taken once, when the layout is set
        // up.
        DateTime now = DateTime.now();
        String user = SessionManager.currentSession().getSessionUser().getName();
        String modelKey = DatabaseAccess.current().getModelKey().toString();
        ExcelSheetHeader footer = sheet.getOrCreateFooter();
        footer.setPageCounter((byte) 3);
        footer.setText((byte) 1,
                user + " <" + modelKey
                        + "> - "
                        + DisplayDataFormatContextManager.toDisplayString(UIText
                                .textDE("%1, %2 Uhr")
                                .param("%1", now.getDate())
                                .param("%2", TimeFormats.HH_MM.format(now.getTimeOfDay()))
                                .build()));
        printSetup.setFooterMargin(1.25);

    }

    /**
     * One value block of the sheet: a type that selects which amount to read from an account's
     * ValueArray, and the report period it is read for. Every Row renders each Column as a pair of
     * cells.
     */
    private static class Column
    {
        /**
         * Only create cell but do not show any value.
         */
        public static final byte TYPE_DISABLED = 0;

        /**
         * Actually gets the value for provided start time.
         *
         */
        public static final byte TYPE_START = 1;

        /**
         * Only the value during the period.
         */
        public static final byte TYPE_INC_DEC_PERIOD = 2;

        /**
         * Only the value of the last month of the period.
         */
        public static final byte TYPE_INC_DEC_LAST = 3;

        /**
         * Gets the value at the end of the period.
         *
         */
        public static final byte TYPE_END = 4;

        /**
         * One of the TYPE_ constants; getAmount throws IllegalArgumentException for any value
         * outside them.
         */
        private byte type;

        private Period period;

        public Column(Period period, byte type)
        {
            this.type = type;
            this.period = period;
        }

        /**
         * Resolves the negative part of the amount as a positive number.
         *
         * @param value Value.
         * @param isStatisticalAccount Flag whether this account is statistical.
         * @return Negative part as absolute value, otherwise 0.
         */
        private long getDebit(ValueArray value, boolean isStatisticalAccount)
        {
            // Example: amount -150 gives min(-150, 0) = -150 and abs 150; amount 200 gives 0. For
            // any amount, at most one of getDebit and getCredit is nonzero.
            return Math.abs(Math.min(getAmount(value, isStatisticalAccount), 0));
        }

        /**
         * Resolves the positive part of the amount.
         *
         * @param value Value.
         * @param isStatisticalAccount Flag whether this account is statistical.
         * @return Positive part, otherwise 0.
         */
        private long getCredit(ValueArray value, boolean isStatisticalAccount)
        {
            // Example: amount 200 gives 200, amount -150 gives 0.
            return Math.max(0, getAmount(value, isStatisticalAccount));
        }

        /**
         * Resolves the value amount for the charged array and type.
         *
         * @param value Value to extract data from.
         * @param isStatisticalAccount Flag whether this account is statistical.
         * @return Extracted value.
         */
        private long getAmount(ValueArray value, boolean isStatisticalAccount)
        {
            // Each type reads a different month range and value code of the ValueArray; start and
            // end return 0 for statistic accounts, so those show values only in the two middle
            // columns.
            switch (type)
            {
                case TYPE_END:
                    return isStatisticalAccount ? 0 : value.getValue(period.getLastMonth(), (byte) 25);

                case TYPE_INC_DEC_PERIOD:
                    return value.getValue(period, (byte) 23);

                case TYPE_INC_DEC_LAST:
                    return value.getValue(period.getLastMonth(), (byte) 23);

                case TYPE_START:
                    return isStatisticalAccount ? 0
                            : value.getValue(period.getFirstMonth(), (byte) 21);

                case TYPE_DISABLED:
                    return 0;

                default:
                    throw new IllegalArgumentException("Type unknown: " + type);
            }
        }

        /**
         * Generates the header label for this column.
         *
         * @return Header label.
         */
        private String getHeaderLabel()
        {
            // The Supplier builds the localized text for this type, which toDisplayString turns
            // into the label string; labels use the numeric name of the period's first and/or last
            // month.
            return DisplayDataFormatContextManager.toDisplayString(new Supplier<Data>() {
                @Override
                public Data get()
                {
                    switch (type)
                    {
                        case TYPE_END:
                            return UIText.textDE("Endwert per %1")
                                    .param("%1", Text.valueOf(period.getLastMonth().getNumericName()))
                                    .build();

                        case TYPE_INC_DEC_PERIOD:
                            return UIText
                                    .textDE("VZ %1 - %2")
                                    .param("%1", Text.valueOf(period.getFirstMonth().getNumericName()))
                                    .param("%2", Text.valueOf(period.getLastMonth().getNumericName()))
                                    .build();

                        case TYPE_INC_DEC_LAST:
                            return UIText
                                    .textDE("VZ %1")
                                    .param("%1", Text.valueOf(period.getLastMonth().getNumericName()))
                                    .build();

                        case TYPE_START:
                            return UIText
                                    .textDE("Startwert per %1")
                                    .param("%1", Text.valueOf(period.getFirstMonth().getNumericName()))
                                    .build();

                        default:
                            throw new IllegalArgumentException("Type unknown: " + type);
                    }
                }
            });
        }

        private void applyBorderFormat(LNCellFormat format)
        {
            // Applied to the first cell of each pair: border side 2 is drawn black, and disabled
            // columns are also shaded grey.
            format.setBorderStyle(2, LNCellBorderStyle.BLACK);

            if (type == Column.TYPE_DISABLED)
            {
                format.setBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
            }
        }

        private void applyBackgroundFormat(LNCellFormat format)
        {
            // Applied to the second cell of each pair; it only shades disabled columns, so a
            // disabled pair reads as one grey block.
            if (type == Column.TYPE_DISABLED)
            {
                format.setBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
            }
        }

        private boolean isNotStartType()
        {
            return type != TYPE_START;
        }
    }

    /**
     * Base of all sheet rows: render receives the already created POIRow at the row's list index,
     * the sheet and the shared columns, and appends its cells left to right with appendCell.
     */
    private static abstract class Row
    {
        abstract void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException;
    }

    private static class EmptyRow extends Row
    {
        /**
         * When false, render adds no cells at all; the title row uses that and then holds only its
         * text cell.
         */
        private final boolean bordered;

        private EmptyRow()
        {
            this(true);
        }

        private EmptyRow(boolean bordered)
        {
            this.bordered = bordered;
        }

        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            // Two blank leading cells for account number and name, then two formatted cells per
            // column, mirror the AccountRow layout so borders and shading continue unbroken.
            if (bordered)
            {
                // Konten
                appendCell(row);
                appendCell(row);


                for (Column column : columns)
                {
                    POICell cell = appendCell(row);
                    LNCellFormat format = cell.getFormat().convert();
                    column.applyBorderFormat(format);
                    cell.getFormat().initBy(format);

                    cell = appendCell(row);
                    format = cell.getFormat().convert();
                    column.applyBackgroundFormat(format);
                    cell.getFormat().initBy(format);
                }
            }
        }
    }

    private static class StringRow extends EmptyRow
    {
        private final NameData text;

        private StringRow(@NotNull NameData text, boolean bordered)
        {
            super(bordered);
            this.text = text;
        }

        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            super.render(row, sheet, columns);

            // An unbordered row has no cells yet, so the text cell is appended; a bordered row
            // already has its blank cell 0, which is reused and overwritten with the bold text.
            POICell cell;
            // added header section
            if (row.getColumnCount() < 1)
            {
                cell = appendCell(row);
            }
            else
            {
                cell = row.getOrCreateCell(0);
            }
            cell.setValue(DisplayDataFormatContextManager.toDisplayString(text), true);
            LNCellFormat format = cell.getFormat().convert();
            format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            format.setHorizontalAlignment(2);
            cell.getFormat().initBy(format);
        }
    }

    private static class DimensionRow extends Row
    {
        private final FinancialValueHolder holder;

        private final ValueProperties properties;

        private DimensionRow(FinancialValueHolder holder, ValueProperties properties)
        {
            this.holder = holder;
            this.properties = properties;
        }

        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            // Everything goes into one cell: consolidatable, period, time level, valuation level
            // and display currency, joined by ", ". The currency is looked up by OID here, at
            // render time.
            POICell cell = appendCell(row);
            Identifiable dispCurr = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    properties.getDisplayCurrencyOID());
            String dimensionsRowMessage = translateName(holder)
                    + ", "
                    + properties.getPeriod().toString()
                    + ", "
                    + translateName(properties.getTimeLevel())
                    + ", " + translateName(properties.getValuationLevel()) + ", " + translateName(dispCurr);
            cell.setValue(dimensionsRowMessage, true);
            LNCellFormat format = cell.getFormat().convert();
            format.setHorizontalAlignment(2);
            format.setFont(LookAndFeel.FONT_STANDARD);
            cell.getFormat().initBy(format);
        }
    }

    private static class PeriodLabelRow extends Row
    {
        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            POICell cell;
            // Konten
            appendCell(row);
            appendCell(row);

            // Each header label goes into the first cell of its pair, a blank second cell follows,
            // and the label is spanned across both; for the first column that is columns 2 and 3.
            for (Column column : columns)
            {
                cell = appendCell(row);
                cell.setValue(column.getHeaderLabel(), true);
                LNCellFormat format = cell.getFormat().convert();
                format.setHorizontalAlignment(1);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBorderFormat(format);
                cell.getFormat().initBy(format);

                appendCell(row);

                row.setCellSpanning(cell.getColumnIndex(), 2);
            }
        }
    }

    private static class StringLabelRow extends Row
    {
        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            // Konto Nr.
            POICell cell = appendCell(row);
            LNCellFormat format = cell.getFormat().convert();
            // Both account cells get a thick black border on side 1; the same format object is
            // reused for the name cell.
            format.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
            cell.getFormat().initBy(format);
            // Kontoname
            appendCell(row).getFormat().initBy(format);

            UIText debit = UIText.DE("Soll");
            UIText credit = UIText.DE("Haben");

            // Each column gets "Soll" in its first cell and "Haben" in its second, each with the
            // thick border on side 1 plus the column's own pair formatting.
            for (Column column : columns)
            {
                cell = appendCell(row);
                cell.setValue(debit, true);
                format = cell.getFormat().convert();
                format.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
                format.setHorizontalAlignment(1);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBorderFormat(format);
                cell.getFormat().initBy(format);

                cell = appendCell(row);
                cell.setValue(credit, true);
                format = cell.getFormat().convert();
                format.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
                format.setHorizontalAlignment(1);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBackgroundFormat(format);
                cell.getFormat().initBy(format);
            }

            // Freezes the rows above the next row and the two account columns. This row sits at
            // index 3, so rows 0 to 3 and columns 0 and 1 stay visible while scrolling.
            sheet.freeze(row.getRowIndex() + 1, 2);
        }
    }

    /**
     * One account line. Values are fetched once in the constructor and reused by isAllZero and
     * render, so the same figures decide inclusion and fill the cells.
     */
    private static class AccountRow extends Row
    {
        private final ValueArray values;

        private final Account account;

        /**
         * Creates a new account row.
         *
         * @param account Account to generate the row for.
         * @param consolidatable Consolidatable to fetch the values for.
         * @param valueProperties Further value properties.
         */
        public AccountRow(Account account, FinancialValueHolder consolidatable, ValueProperties valueProperties)
        {
            this.account = account;
            long dispCurrOID = valueProperties.getDisplayCurrencyOID();
            // The key selects this account's values for the consolidatable, the sheet's time and
            // valuation levels and display currency, across the all-transaction-currencies
            // placeholder; the provider and transaction type IDs are fixed constants.
            AccountValueKey.ParameterHolder param = new AccountValueKey.ParameterHolder();
            param.setValueHolderOID(account.getObjectID());
            param.setConsolidatableOID(consolidatable.getObjectID());
            param.setTimeLevelOID(valueProperties.getTimeLevel().getObjectID());
            param.setValuationLevelOID(valueProperties.getValuationLevel().getObjectID());
            param.setTransactionCurrencyOID(SummaRoot.current().getCurrencyFacade()
                    .getAllTransactionCurrenciesPlaceHolder().getObjectID());
            param.setDisplayCurrencyOID(dispCurrOID);
            param.setLegalEntityPartnerValueProviderOID(4203L);
            param.setTransactionTypeOIDs(new long[] { -9999L });

            AccountValueKey key = AccountValueKey.create(param);
            values = AccountValueAccessBridge.getValue(key);
            // Raises the sheet-wide decimals so that later SumRows format with at least this
            // account's precision.
            valueProperties.updateDecimals(values.getDecimalDigits());
        }

        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            String name = translateName(account);

            // AccountUtil splits the translated name into number and name; index 0 goes to column
            // 0 and index 1 to column 1, both with the same standard-font format.
            String[] split = AccountUtil.splitAccountNumberAndName(name);
            String accountNumber = split[0];
            String nameWithoutNumber = split[1];

            POICell cell = appendCell(row);
            cell.setValue(accountNumber, true);
            LNCellFormat format = cell.getFormat().convert();
            format.setHorizontalAlignment(2);
            format.setFont(LookAndFeel.FONT_STANDARD);
            cell.getFormat().initBy(format);

            cell = appendCell(row);
            cell.setValue(nameWithoutNumber, true);
            cell.getFormat().initBy(format);

            // For each column the first cell gets getCredit, the positive part, and the second
            // getDebit, the absolute negative part; a zero leaves the cell without a value but
            // still formatted. Example: amount -80 leaves the first cell empty and puts 80 in the
            // second.
            for (Column column : columns)
            {
                cell = appendCell(row);
                if (column.getCredit(values, isStatisticAccount(account)) != 0)
                {
                    cell.setValue(
                            new FormattedNumber(column.getCredit(values, isStatisticAccount(account)), values
                                    .getDecimalDigits(), false), true);
                }
                format = cell.getFormat().convert();
                format.setHorizontalAlignment(3);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBorderFormat(format);
                cell.getFormat().initBy(format);

                cell = appendCell(row);
                if (column.getDebit(values, isStatisticAccount(account)) != 0)
                {
                    cell.setValue(
                            new FormattedNumber(column.getDebit(values, isStatisticAccount(account)), values
                                    .getDecimalDigits(), false), true);
                }
                format = cell.getFormat().convert();
                format.setHorizontalAlignment(3);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBackgroundFormat(format);
                cell.getFormat().initBy(format);
            }
        }

        /**
         * An account type with value type 1 counts as statistic; Column then reads 0 for its start
         * and end amounts.
         */
        private boolean isStatisticAccount(Account account)
        {
            AccountType at = account.getAccountType();
            assert at != null : "snh: account type is null";
            return at.getValueType() == 1;
        }

        /**
         * True only when getAmount is zero for every column; the first nonzero amount returns
         * false at once. For statistic accounts only the two middle columns can be nonzero.
         */
        private boolean isAllZero(Column[] columns)
        {
            for (Column column : columns)
            {
                if (column.getAmount(values, isStatisticAccount(account)) != 0)
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Totals, per value cell, the rowCount account rows directly above it; decimals sets the
     * number format of the result.
     */
    private static class SumRow extends Row
    {
        private final int rowCount;

        private final int decimals;

        public SumRow(int rowCount, int decimals)
        {
            this.decimals = decimals;
            this.rowCount = rowCount;
        }

        @Override
        void render(POIRow row, ExcelSheet sheet, Column[] columns) throws ExcelException
        {
            POICell cell = appendCell(row);
            ExcelFormulaFactory formulaFactory = sheet.getWorkbook().getFormulaFactory();

            cell.setValue(UIText.DE("Summe"), true);
            LNCellFormat format = cell.getFormat().convert();
            format.setBorderStyle(0, LNCellBorderStyle.BLACK);
            format.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
            format.setHorizontalAlignment(2);
            format.setFont(LookAndFeel.FONT_STANDARD);
            cell.getFormat().initBy(format);
            appendCell(row).getFormat().initBy(format);

            for (Column column : columns)
            {
                cell = appendCell(row);
                // The region runs from rowCount rows above down to the row just above, in this
                // cell's column. Example: a SumRow at index 12 with rowCount 5 sums rows 7 to 11.
                // This holds because addAccountSection appends the counted rows consecutively
                // right before the SumRow.
                cell.setValue(formulaFactory.createSumFormula(new ExcelCellRegion(sheet, cell.getRowIndex()
                        - rowCount, cell.getColumnIndex(), cell.getRowIndex() - 1, cell.getColumnIndex()), false), false);
                // Sum cells get a double format with the sheet's decimals and borders on sides 0
                // and 1, in addition to the column's pair formatting.
                cell.getFormat().setDataFormat(new ExcelDoubleDataFormat(decimals, false, true));
                format = cell.getFormat().convert();

                format.setBorderStyle(0, LNCellBorderStyle.BLACK);
                format.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
                format.setHorizontalAlignment(3);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBorderFormat(format);
                cell.getFormat().initBy(format);

                cell = appendCell(row);
                cell.setValue(formulaFactory.createSumFormula(new ExcelCellRegion(sheet, cell.getRowIndex()
                        - rowCount, cell.getColumnIndex(), cell.getRowIndex() - 1, cell.getColumnIndex()), false), false);
                cell.getFormat().setDataFormat(new ExcelDoubleDataFormat(decimals, false, true));
                format = cell.getFormat().convert();

                format.setBorderStyle(0, LNCellBorderStyle.BLACK);
                format.setBorderStyle(1, LNCellBorderStyle.BLACK_THICK);
                format.setHorizontalAlignment(3);
                format.setFont(LookAndFeel.FONT_STANDARD);
                column.applyBackgroundFormat(format);
                cell.getFormat().initBy(format);
            }
        }
    }

    /**
     * Per-sheet settings shared by all rows of one consolidatable; only decimals changes after
     * construction, rising as AccountRows are created.
     */
    private static class ValueProperties
    {
        private TimeLevel timeLevel;

        private ValuationLevel valuationLevel;

        private Period period;

        private boolean bookedAccountsOnly;

        private long displayCurrencyOID;

        private boolean separateAccountList;

        /**
         * Starts at -1, below any digit count, so the first non-negative digit count passed to
         * updateDecimals replaces it.
         */
        private int decimals = -1;

        /**
         * Initializes this object.
         *
         */
        public ValueProperties(TimeLevel timeLevel, ValuationLevel valuationLevel, Period period,
                boolean bookedAccountsOnly, long displayCurrencyOID, boolean separateAccountList)
        {
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.bookedAccountsOnly = bookedAccountsOnly;
            this.period = period;
            this.displayCurrencyOID = displayCurrencyOID;
            this.separateAccountList = separateAccountList;
        }

        /**
         * Gets the timeLevel.
         *
         * @return this.timeLevel
         */
        public TimeLevel getTimeLevel()
        {
            return timeLevel;
        }

        /**
         * Gets the valuationLevel.
         *
         * @return this.valuationLevel
         */
        public ValuationLevel getValuationLevel()
        {
            return valuationLevel;
        }

        /**
         * Gets the period.
         *
         * @return this.period
         */
        public Period getPeriod()
        {
            return period;
        }

        /**
         * Checks if bookedAccountsOnly.
         *
         * @return this.bookedAccountsOnly
         */
        public boolean isBookedAccountsOnly()
        {
            return bookedAccountsOnly;
        }

        /**
         * Gets the displayCurrencyOID.
         *
         * @return this.displayCurrencyOID
         */
        public long getDisplayCurrencyOID()
        {
            return displayCurrencyOID;
        }

        /**
         * Checks if separateAccountList.
         *
         * @return this.separateAccountList
         */
        public boolean isSeparateAccountList()
        {
            return separateAccountList;
        }

        /**
         * Gets the decimals.
         *
         * @return this.decimals
         */
        public int getDecimals()
        {
            return decimals;
        }

        /**
         * Raises the decimals to the given value if it is larger.
         *
         * @param newDecimals The decimals to consider
         */
        public void updateDecimals(int newDecimals)
        {
            // Example: decimals -1, then 2 gives 2, then 0 keeps 2.
            this.decimals = Math.max(newDecimals, this.decimals);
        }
    }

    /**
     * Turns a model object into display text through ModelLocaleManager, passing its object ID and
     * name data plus the UI translation service; used for sheet names, the dimension row and
     * account names.
     */
    private static String translateName(Identifiable identifiable)
    {
        return ModelLocaleManager.getInstance().translateToString(identifiable.getObjectID(),
                identifiable.getNameData(), UILocaleManager.getTranslationService());
    }
}
