/*
 * Persistent workspace entry point for the currency model. It creates transaction currencies,
 * display currencies, conversions and their folders, and it returns the default and technical
 * currencies and the three root folders. It iterates over all instances, with optional filters. It
 * also bridges to journals by creating historical-rate handlers and booked-values providers,
 * copies or synchronizes rates between planning time levels, and maps legacy byte IDs and currency
 * OIDs onto the current model. In the factory methods, folder and name arguments are annotated as
 * nullable.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.JournalFolderHandler;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace.CurrencyRestRoot;

import java.util.Iterator;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface CurrencyFacade extends AttributableWorkspace, CurrencyRestRoot {

    // ################## Factory methods ##################

    @NotNull TransactionCurrency createTransactionCurrency(int pRowFormatID, @Nullable TransactionCurrencyFolder pFolder, @Nullable NameData pNameData, boolean pOverwrite);

    @NotNull DisplayCurrency createDisplayCurrency(int pRowFormatID, @Nullable DisplayCurrencyFolder pFolder, @Nullable NameData pNameData, boolean pOverwrite);

    /**
     * A conversion needs both of its currencies to be non-null, while the folder may be null.
     */
    @NotNull CurrencyConversion createCurrencyConversion(@NotNull TransactionCurrency pTransactionCurrency, @NotNull DisplayCurrency pDisplayCurrency, @Nullable CurrencyConversionFolder pFolder);

    /**
     * Both a null parent and a null folder name are permitted here, as in the two folder factories
     * below.
     */
    @NotNull TransactionCurrencyFolder createTransactionCurrencyFolder(@Nullable TransactionCurrencyFolder pParent, @Nullable NameData pFolderName);

    @NotNull DisplayCurrencyFolder createDisplayCurrencyFolder(@Nullable DisplayCurrencyFolder pParent, @Nullable NameData pFolderName);
    
    @NotNull CurrencyConversionFolder createCurrencyConversionFolder(@Nullable CurrencyConversionFolder pParent, @Nullable NameData pFolderName);

    // ################## Getter methods ##################

    /**
     * Returns the default display currency.
     */
    @NotNull DisplayCurrency getDefaultDisplayCurrency();

    /**
     * Returns the transaction currency for persisting the "all transaction currencies" token.
     */
    @NotNull TransactionCurrency getAllTransactionCurrenciesPlaceHolder();

    /**
     * Returns the default transaction currency.
     */
    @NotNull TransactionCurrency getDefaultTransactionCurrency();

    /**
     * Returns the technical transaction currency for relative/change percentages.
     */
    @NotNull TransactionCurrency getTechnicalPercentageTransactionCurrency();

    /**
     * Returns the technical transaction currency for quantities.
     */
    @NotNull TransactionCurrency getTechnicalQuantityTransactionCurrency();

    // ################## get all ##################

    @NotNull Iterator<DisplayCurrency> getDisplayCurrencyIterator(boolean pFilterDefaultDC);

    /**
     * Each flag matches one kind of special currency that the getters above return: the default
     * currency, the all-currencies placeholder and the technical currencies.
     */
    @NotNull Iterator<TransactionCurrency> getTransactionCurrencyIterator(boolean pFilterDefaultTC, boolean pFilterAllTC, boolean pFilterTecnhicalTC);

    @NotNull Iterator<CurrencyConversion> getCurrencyConversionIterator();

    // ********************* getter methods for legacy ids ********************

    DisplayCurrency getDisplayCurrencyByByteID(byte pDisplayCurrencyByteID);

    /**
     * Unlike the other getters, the legacy byte-ID lookups carry no nullness annotation, so
     * callers should not assume a result.
     */
    TransactionCurrency getTransactionCurrencyByByteID(byte pTransactionCurrencyByteID);

    // *********************** ACTUAL METHODS **********************************


    @NotNull TransactionCurrency getBookableTransactionCurrency(@NotNull Account pAccount, @NotNull TransactionCurrency transCurrency);

    /**
     * Builds a set of booked-values providers tied to a reference journal. Each provider supports
     * the reads and bookings declared in HistoricalRateBookedValuesProvider.
     */
    @NotNull Set<HistoricalRateBookedValuesProvider> createAllHistoricalRateBookedValuesProviders(@NotNull Journal pRefJournal);

    /**
     * Shorter overload that takes only the journal and the parent folder and leaves out the group
     * and folder handler.
     */
    @NotNull HistoricalRateJournalHandler createHistoricalRateBEHandler(@NotNull Journal pJournal, @NotNull JournalFolder pParent);

    /**
     * Here the group and the folder handler are both optional.
     */
    @NotNull HistoricalRateJournalHandler createHistoricalRateBEHandler(@NotNull Journal pJournal, @NotNull JournalFolder pParent, @Nullable MasterCapable pBEGroup, @Nullable JournalFolderHandler pFolderHandler);

    /**
     * Variant that builds the handler from an XML element rather than from a journal and a folder.
     */
    @NotNull HistoricalRateJournalHandler createHistoricalRateBEHandler(@NotNull LNElement pElement);

    /**
     * Tells whether a journal element is a historical-rate element, so callers can pick such
     * elements out of mixed journal content.
     */
    boolean isHistoricalRateBE(@NotNull JournalElement pJournalElement);

    void createCopyFor(PlanningTimeLevel pSource, PlanningTimeLevel pTarget);

    void synchronizeRatesWithActualTimeLevel(PlanningTimeLevel pPlanningTimeLevel);

    // **************************** Getter methods *******************************

    @NotNull CurrencyConversionFolder getCurrencyConversionRoot();

    @NotNull TransactionCurrencyFolder getTransactionCurrencyRoot();

    @NotNull DisplayCurrencyFolder getDisplayCurrencyRoot();

    // ******************** legacy support ************************

    boolean isLegacyCurrencyOIDMappingAvailable();

    /**
     * Maps a single legacy currency OID to a transaction-currency OID; the sibling method below
     * does the same for display currencies.
     */
    long legacyConvertCurrencyOIDToTransactionOID(long pCurrencyOID);

    long legacyConvertCurrencyOIDToDisplayOID(long pCurrencyOID);
}
