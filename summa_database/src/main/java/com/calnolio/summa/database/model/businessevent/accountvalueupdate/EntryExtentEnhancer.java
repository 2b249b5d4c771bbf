/*
 * Turns booking entries into account value updates and is the first enhancer in its chain.
 * createUpdates and cancelUpdates feed entries into a private AVUpdateMap, with cancellations
 * negated; enhance then copies that map into the shared one. Each entry adds a
 * transaction-currency value for its month and, for every active currency conversion on the profit
 * center, a display-currency value. Whether any conversion was found decides the next enhancer, so
 * all entries must be applied before getNextEnhancer is called.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class EntryExtentEnhancer implements AVUpdateEnhancer {

    private Context context;
    private final AVUpdateMap map = new AVUpdateMap();
    /**
     * Set during applyBookingEntry as soon as one active conversion is found; it is never reset.
     */
    private boolean hasCurrencyConversions = false;

    public EntryExtentEnhancer() {
        // With no filter given, every value key is accepted.
        this(y -> true);
    }

    public EntryExtentEnhancer(@NotNull Predicate<MutableValueKey> valueKeyFilter) {
        this.context = new Context(false, valueKeyFilter);
    }

    /**
     * Applies the entry with its stored sign.
     */
    public void createUpdates(BookingEntry bookingEntry) {
        applyBookingEntry(bookingEntry.getTimeLevel(), bookingEntry.getValuationLevel(), bookingEntry.getAccount(),
                bookingEntry.getProfitCenter(), bookingEntry.getPersistentDay(), bookingEntry.getTransactionType(),
                bookingEntry.getTransactionCurrency(), bookingEntry.getCurrencyConverter(),
                bookingEntry.getLegalEntityPartnerItem(), bookingEntry.getValue(),
                bookingEntry.isCarriedForwardOfTypeDelta(), false);
    }

    /**
     * Applies the same entry with all of its values negated, which undoes an earlier createUpdates
     * of that entry.
     */
    public void cancelUpdates(BookingEntry bookingEntry) {
        applyBookingEntry(bookingEntry.getTimeLevel(), bookingEntry.getValuationLevel(), bookingEntry.getAccount(),
                bookingEntry.getProfitCenter(), bookingEntry.getPersistentDay(), bookingEntry.getTransactionType(),
                bookingEntry.getTransactionCurrency(), bookingEntry.getCurrencyConverter(),
                bookingEntry.getLegalEntityPartnerItem(), bookingEntry.getValue(),
                bookingEntry.isCarriedForwardOfTypeDelta(), true);
    }

    /**
     * Number of updates in the private map, that is, distinct update keys touched so far.
     */
    public int getAVUpdateCount() {
        return map.size();
    }

    /**
     * Copies the collected updates into the shared map; this enhancer only contributes, it does
     * not read the incoming map.
     */
    @Override public void enhance(AVUpdateMap avUpdateMap) {
        map.copyTo(avUpdateMap);
    }

    /**
     * Goes on to YTDCurrencyConversionEnhancer when any applied entry had a currency conversion,
     * otherwise to GeneralLedgerCarriedForwardEnhancer.
     */
    @Override public AVUpdateEnhancer getNextEnhancer() {
        if (hasCurrencyConversions) {
            return new YTDCurrencyConversionEnhancer(context);
        }
        else {
            return new GeneralLedgerCarriedForwardEnhancer(context, false);
        }
    }

    private void applyBookingEntry(TimeLevel timeLevel, ValuationLevelDelta valuationLevelDelta, Account account,
                                   ProfitCenter profitCenter, int day, TransactionType transactionType,
                                   TransactionCurrency transactionCurrency,
                                   CurrencyConverter currencyConverter, LegalEntityPartnerItem legalEntityPartnerItem,
                                   long value, boolean cancelledEntryIsCarriedForwardOfTypeDelta, boolean cancellation) {
        // Entries on a time level that is being killed are ignored.
        if (timeLevel.isKillingInProgress()) {
            return;
        }
        // A negative month means the day has no month. Creations and cancellations for it are
        // dropped.
        int month = context.dayToMonthCache(timeLevel).dayToMonthIndex(day);
        if (month < 0) {
            return;
        }
        // One update per account, profit center, time level, valuation level and transaction
        // currency; repeated entries on that combination accumulate.
        AccountValueUpdate avu = map
                .getOrCreateUpdate(account, profitCenter, timeLevel, valuationLevelDelta, transactionCurrency);
        // A technical transaction currency gets a single entry without display currency and no
        // conversions; the assertion ties this case to accounts whose unit type is not 11.
        if (transactionCurrency.isTechnicalTransactionCurrency()) {
            avu.addEntry(month, null, transactionType, legalEntityPartnerItem,
                    cancellation ? -value : value);
            assert (( account.getAccountType() != null ) &&
                    ( account.getAccountType().getUnitType() != 11 )) :
                    "account unit type is " + account.getAccountType().getUnitType() + "; transaction " +
                            "currency OID is " + transactionCurrency.getObjectID();
        }
        else {
            AdditionalValueSourceDataMap additionalValueSourceDataMap = null;
            ValueSource valueSource = null;
            // A carried-forward entry of type delta is tagged with its own value source and an
            // additional data map built from -1, and the context is marked done.
            if (cancelledEntryIsCarriedForwardOfTypeDelta) {
                // Entry carried forward for an account type delta
                valueSource = ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA;
                additionalValueSourceDataMap =
                        new AdditionalValueSourceDataMap(-1L);
                context.markDone();
            }

            // Decimal places of the source currency, used by the average-rate conversion below.
            int decimalPlaces = transactionCurrency.getDecimalDigits();

            avu.addEntry(month, transactionCurrency.getDisplayCurrency(), transactionType, legalEntityPartnerItem,
                    cancellation ? -value : value, valueSource, additionalValueSourceDataMap);

            assert (( account.getAccountType() != null ) &&
                    ( account.getAccountType().getUnitType() == 11 )) :
                    "account unit type is " + account.getAccountType().getUnitType() + "; transaction " +
                            "currency OID is " + transactionCurrency.getObjectID();
            // One display value per active conversion whose source is this transaction currency;
            // with no conversion, only the transaction-currency entry is added.
            for (final CurrencyConversion currencyConversion :
                    profitCenter.getCurrencySupport().getActiveCurrencyConversionsBySource(transactionCurrency)) {
                hasCurrencyConversions = true;
                // There is a currency conversion. Use it for this display currency.
                DisplayCurrency displayCurrency = currencyConversion.getDisplayCurrency();
                CurrencyConversionDetailsManager ccdm =
                        context.getOrCreateCurrencyDetailsManager(profitCenter.getFinancialArea());

                long displayValue;

                // The booking entry's own converter takes precedence. The update is marked so that
                // it is not cleared when empty.
                if (currencyConverter != null) {
                    avu.setDontClearIfEmpty();
                    displayValue = currencyConverter.calculateDisplayValue(value, transactionCurrency, displayCurrency);
                }
                else if (( timeLevel instanceof ActualTimeLevel ) &&
                        ( ccdm.getCurrencyConversionMethodManager(transactionCurrency,
                                displayCurrency).getCalculationMethod(month) ==
                                CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE )) {
                    // No display value is calculated here for actual data converted with the YTD rate
                    displayValue = 0;
                }
                else {
                    // Default case: converts with the month's average rate, rounding between the
                    // two currencies' decimal places.
                    displayValue =
                            CurrencyConversionDetailsManager.calculateDisplayValue(
                                    ccdm.getAverageRate(timeLevel, month, transactionCurrency, displayCurrency),
                                    value, decimalPlaces, displayCurrency.getDecimalDigits());
                }

                // Zero display values add no entry. This includes the actual-data YTD case, which
                // leaves its display value to the YTD enhancer chosen next.
                if (displayValue != 0) {
                    // The display value is computed from the unsigned value and negated
                    // afterwards, so a cancellation mirrors its creation at the same rate.
                    avu.addEntry(month, displayCurrency, transactionType, legalEntityPartnerItem,
                            cancellation ? -displayValue : displayValue);
                }
            }
        }
    }
}
