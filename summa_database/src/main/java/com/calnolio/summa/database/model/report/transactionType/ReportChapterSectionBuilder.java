package com.calnolio.summa.database.model.report.transactionType;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.FinancialNavigationPoint;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * Section entry in a report chapter.
 */
class ReportChapterSectionBuilder {

    /**
     * Data entry summarising one account and transaction period.
     */
    private static class DataEntry {
        private Account account;
        private Month month;
        private FormattedNumber amount;

        /**
         * The amount arrives already formatted with the account type's decimals, so rows print it
         * as it is.
         */
        private DataEntry(Account account, Month month, FormattedNumber amount) {
            this.account = account;
            this.month = month;
            this.amount = amount;
        }

        /**
         * @return Account
         */
        public Account getAccount() {
            return account;
        }

        /**
         * @return Transaction period
         */
        public Month getMonth() {
            return month;
        }

        /**
         * @return Amount
         */
        public FormattedNumber getAmount() {
            return amount;
        }
    }

    // static builder state
    private FinancialValueHolder financialValueHolder;
    private StatisticModel statisticModel;
    private Set<Account> accounts;
    private TimeLevel timeLevel;
    private ValuationLevel valuationLevel;
    private DisplayCurrency displayCurrency;
    private MonthRange monthRange;
    // dynamic builder state
    private List<DataEntry> entries;
    // ID counter
    private static int entryCounter = -1; // start at -1 so first ID will be 0

    /**
     * @param financialValueHolder Consolidation unit this section belongs to
     * @param statisticModel Statistic category this section belongs to
     * @param accounts Accounts to be processed
     * @param timeLevel Data level which is requested
     * @param valuationLevel Valuation level which is requested
     * @param displayCurrency Display currency which is requested
     * @param monthRange Time period for which data entries need to be processed (all months considered during construction)
     */
    ReportChapterSectionBuilder(FinancialValueHolder financialValueHolder, StatisticModel statisticModel, Set<Account> accounts,
            TimeLevel timeLevel, ValuationLevel valuationLevel, DisplayCurrency displayCurrency, MonthRange monthRange) {
        // setup static state
        this.financialValueHolder = financialValueHolder;
        this.statisticModel = statisticModel;
        this.accounts = accounts;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.displayCurrency = displayCurrency;
        this.monthRange = monthRange;

        // key holder setup
        AccountValueKey.ParameterHolder keyHolder = new AccountValueKey.ParameterHolder();
        // These key parameters are shared by every account. loadEntries changes only the value
        // holder OID per account.
        keyHolder.setTimeLevelOID(timeLevel.getObjectID());
        keyHolder.setValuationLevelOID(valuationLevel.getObjectID());
        keyHolder.setDisplayCurrencyOID(displayCurrency.getObjectID());
        // This transaction type OID must match the one createEntryRow looks up, because that row
        // shows this type's name next to the value loaded here.
        keyHolder.setTransactionTypeOIDs(new long[] { 1501L });
        keyHolder.setLegalEntityPartnerValueProviderOID(4203L);
        keyHolder.setConsolidatableOID(financialValueHolder.getObjectID());
        // The key asks for the placeholder that stands for all transaction currencies, not for one
        // single currency.
        keyHolder.setTransactionCurrencyOID(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID());

        // load entries
        loadEntries(keyHolder);
    }

    /**
     * @return Flag indicating whether this section contains entries
     */
    boolean hasEntries() {
        // This is only valid after construction, because entries is first assigned in loadEntries.
        return !entries.isEmpty();
    }

    /**
     * Loads data entries for all accounts at all entry months.
     * @param keyHolder AccountValueKey parameter holder to use
     */
    private void loadEntries(AccountValueKey.ParameterHolder keyHolder) {
        // ensure clean container (even if loadEntries() should be called only once)
        entries = new ArrayList<>();

        // iterate accounts and months, check for values
        for (Account account : accounts) {
            // keyHolder is reused and changed for each account. The key must be created after this
            // call so it points at the current account.
            keyHolder.setValueHolderOID(account.getObjectID());
            AccountValueKey key = AccountValueKey.create(keyHolder);
            ValueArray values = AccountValueAccessBridge.getValue(key);
            // Every month of the range is checked, so one account can give several entries.
            // Entries follow the set's iteration order for accounts, then month order within the
            // range.
            for (int i = 0; i < monthRange.getMonthCount(); i++) {
                Month month = monthRange.getMonthAt(i);
                long amount = values.getValue(month, (byte) 23);
                AccountType accountType = account.getAccountType();
                // Zero amounts are skipped. Accounts without an account type are skipped as well,
                // since their decimals come from the account type.
                if (amount != 0 && accountType != null) {
                    // we have a non-zero value, add data to section
                    entries.add(new DataEntry(
                            account,
                            month,
                            new FormattedNumber(amount, accountType.getDecimals(displayCurrency.getDecimalDigits()), true)));
                }
            }
        }
    }

    /**
     * Builds {@linkplain MediaBlock blocks} for this section entry.
     * @return Blocks
     */
    List<MediaBlock> buildBlocks() {
        // resulting container for blocks
        List<MediaBlock> blocks = new ArrayList<>();

        // headline
        ParagraphBlock headline = new ParagraphBlock("p_headline_paragraph",
                new TextContent(ModelLocaleManager.getInstance().translate(
                        financialValueHolder.getObjectID(), financialValueHolder.getNameData(), UILocaleManager.getTranslationService())));
        // The headline shows the translated name of the consolidation unit this section belongs
        // to.
        blocks.add(headline);

        // table main block
        TableBlock table = new TableBlock((byte) 2);
        table.setHorizontalAlignment((byte) 1);
        table.setMargin(true);
        table.setCellPadding((byte) 1);
        // The table is added before its rows are filled. Rows added below still show up, since the
        // list holds this same object.
        blocks.add(table);

        // header row
        table.addTableRow(createHeaderRow());

        // entry rows
        for (DataEntry entry : entries) {
            // With no entries the table holds only the header row. Callers can check hasEntries
            // first.
            table.addTableRow(createEntryRow(entry));
        }

        return blocks;
    }

    /**
     * Creates the header row for the section.
     * @return Header row
     */
    private TableRowBlock createHeaderRow() {
        TableRowBlock rowBlock = new TableRowBlock();
        TableDataBlock data;

        data = new TableDataBlock(true, UIText.DE("Status"));
        data.setHorizontalAlignment((byte) 2);
        rowBlock.addTableDataBlock(data);

        data = new TableDataBlock(true, UIText.DE("Konto"));
        data.setHorizontalAlignment((byte) 2);
        rowBlock.addTableDataBlock(data);

        data = new TableDataBlock(true, UIText.DE("Periode"));
        data.setHorizontalAlignment((byte) 2);
        rowBlock.addTableDataBlock(data);

        data = new TableDataBlock(true, UIText.DE("Bewegungsart"));
        data.setHorizontalAlignment((byte) 2);
        rowBlock.addTableDataBlock(data);

        data = new TableDataBlock(true, UIText.DE("Betrag"));
        data.setHorizontalAlignment((byte) 2);
        rowBlock.addTableDataBlock(data);

        return rowBlock;
    }

    /**
     * Creates a data row.
     * @param entry DataEntry to create row for (must not be <code>null</code>)
     * @return Row
     */
    private TableRowBlock createEntryRow(DataEntry entry) {
        TableRowBlock row = new TableRowBlock();

        // The counter is static and incremented before use. The first icon ID is 0, and numbering
        // carries on across all sections and report runs instead of restarting for each section.
        entryCounter++;

        // delete icon data block
        ParagraphBlock iconParagraph = new ParagraphBlock("p_cell_paragraph",
                new ObjectContent(
                        new MediaDocumentSymbol(
                                entryCounter,
                                Symbol.DELETE_16,
                                false)));
        TableDataBlock dataIcon = new TableDataBlock(iconParagraph);
        dataIcon.setHorizontalAlignment((byte) 2);
        dataIcon.setVerticalAlignment((byte) 4);
        row.addTableDataBlock(dataIcon);

        // account
        TableDataBlock dataAccount = MediaDocumentTools.createTextTableDataBlock(
                ModelLocaleManager.getInstance().translate(
                        entry.getAccount().getObjectID(),
                        entry.getAccount().getNameData(),
                        UILocaleManager.getTranslationService()),
                (byte) 1,
                (byte) 4,
                false,
                "p_cell_paragraph");
        row.addTableDataBlock(dataAccount);

        // period
        TableDataBlock dataMonth = MediaDocumentTools.createTextTableDataBlock(
                entry.getMonth().getShortName(),
                (byte) 2,
                (byte) 4,
                false,
                "p_cell_paragraph");
        row.addTableDataBlock(dataMonth);

        // transaction type
        TransactionType transactionType = (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1501L);
        TableDataBlock dataTransactionType = MediaDocumentTools.createTextTableDataBlock(
                ModelLocaleManager.getInstance().translate(
                        transactionType.getObjectID(),
                        transactionType.getNameData(),
                        UILocaleManager.getTranslationService()),
                (byte) 1,
                (byte) 4,
                false,
                "p_cell_paragraph");
        row.addTableDataBlock(dataTransactionType);

        // amount

        // - build up navigation query information
        InternalURL internalURL = new FinancialNavigationPoint(
                statisticModel.getSectionClass().getKey(),
                statisticModel.getNameData()).getInternalURL();
        // These parameters match the levels, consolidation unit and month range used to load the
        // value, so the link opens the view this amount came from.
        internalURL.put("consolidatable", financialValueHolder.getObjectID());
        internalURL.put("timeLevel", timeLevel.getObjectID());
        internalURL.put("valuationLevel", valuationLevel.getObjectID());
        internalURL.put("periodicity", monthRange.getPeriodicity().makePersistent());
        internalURL.put("monthRange", monthRange.makePersistent());
        // - show default transaction type column
        internalURL.put("showDefaultTTColumn", true);
        // - add currency parameters
        internalURL.put("displayCurrency1", displayCurrency.getObjectID());
        internalURL.put("transactionCurrency1", 1355L);
        // - convert navigation query to string
        String navigationPath = internalURL.toString();

        ParagraphBlock amountParagraph = new ParagraphBlock("p_cell_paragraph");
        // The link text joins the formatted amount and the currency name with one space. For
        // example, "1,234.50" and "EUR" give "1,234.50 EUR".
        amountParagraph.addContent(new HyperlinkContent(
                entry.getAmount().toString() + " " + displayCurrency.getNameAsString(),
                navigationPath,
                UIText.DE("Zum Wert navigieren")));
        TableDataBlock dataAmount = MediaDocumentTools.createParagraphTableDataBlock(
                amountParagraph,
                (byte) 3,
                (byte) 4);
        // The amount is the fifth cell, which matches the "Betrag" header column.
        row.addTableDataBlock(dataAmount);

        return row;
    }

}
