/*
 * Collects the bookings a form business event produces and checks that they can be made. Regular
 * bookings go to the entry handler that the entry update handler hands out for this event and
 * valuation level delta. Automatic counter bookings go to the per-account handler in the booking
 * data map, but only after isAutoBookingAllowed accepts the account. Each failed check and each
 * addMissingProperty call adds a message to one shared list, and isValid is true only while that
 * list is empty. The register methods pass straight through to the entry update handler, always
 * paired with this handler's business event.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.automaticbooking.AutoCompleteBE;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public class DefaultFormBookingHandler implements FormBookingHandler
{
    /**
     * Passed with every register call, and also the source of the transaction currency, financial
     * area and time level used below.
     */
    private FormBusinessEvent businessEvent;
    private EntryUpdateHandler entryUpdateHandler;
    /**
     * Fetched once in the constructor, so every addBooking call uses the valuation level delta
     * given at construction.
     */
    private EntryUpdateHandler.BEHandler beHandler;
    private AutoCompleteBE.BookingDataMap bookingDataMap;
    /**
     * Only addBooking honours this flag; addAutoBooking still records values when it is set.
     */
    private boolean skipBooking;
    /**
     * Filled by addMissingProperty and by failed auto-booking checks. getMissingPropertiesList
     * returns this list itself, not a copy.
     */
    private List<UIUnicodeData<?, ?>> missingProperties = new ArrayList<>();
    /**
     * Accounts that already produced a message. One set serves all three checks, so each account
     * adds at most one message, whichever check it fails.
     */
    private Set<Account> rejectedAccounts = new HashSet<>();

    public DefaultFormBookingHandler(FormBusinessEvent businessEvent, ValuationLevelDelta valuationLevelDelta, EntryUpdateHandler entryUpdateHandler, AutoCompleteBE.BookingDataMap bookingDataMap, boolean skipBooking)
    {
        this.businessEvent = businessEvent;
        this.entryUpdateHandler = entryUpdateHandler;
        this.beHandler = entryUpdateHandler.getBEHandler(businessEvent, valuationLevelDelta);
        this.bookingDataMap = bookingDataMap;
        this.skipBooking = skipBooking;
    }

    public List<UIUnicodeData<?, ?>> getMissingPropertiesList()
    {
        return missingProperties;
    }

    @Override
    public void addMissingProperty(@NotNull UIUnicodeData missingProperty)
    {
        missingProperties.add(missingProperty);
    }

    @Override
    public void registerAccount(Account account)
    {
        entryUpdateHandler.registerAccount(businessEvent, account);
    }

    @Override
    public void registerLegalEntityPartner(LegalEntityPartnerItem legalEntityPartnerItem)
    {
        entryUpdateHandler.registerLegalEntityPartnerValueProvider(businessEvent, legalEntityPartnerItem);
    }

    @Override
    public void registerProfitCenter(ProfitCenter profitCenter)
    {
        entryUpdateHandler.registerProfitCenter(businessEvent, profitCenter);
    }

    /**
     * Only forwards the registration; beHandler is not replaced, so addBooking keeps the valuation
     * level delta from construction.
     */
    @Override
    public void registerValuationLevel(ValuationLevelDelta valuationLevelDelta)
    {
        entryUpdateHandler.registerValuationLevel(businessEvent, valuationLevelDelta);
    }

    @Override
    public void registerTransactionCurrency(TransactionCurrency transactionCurrency)
    {
        entryUpdateHandler.registerTransactionCurrency(businessEvent, transactionCurrency);
    }

    @Override
    public void registerTransactionType(TransactionType transactionType)
    {
        entryUpdateHandler.registerTransactionType(businessEvent, transactionType);
    }

    @Override
    public void addBooking(BookableAccount account,
                           ProfitCenter profitCenter,
                           TransactionType transactionType,
                           LegalEntityPartnerItem legalEntityPartnerItem,
                           @NotNull Date eventDate,
                           long numTransactionCurrenyMicroUnits)
    {
        // With skipBooking set, the call ends before the partner check, so a query partner raises
        // no exception here.
        if (skipBooking)
            return;
        // A null partner is allowed; only a partner that reports isQuery() is refused, with an
        // exception rather than a missing property.
        if (legalEntityPartnerItem != null && legalEntityPartnerItem.isQuery())
            throw new UnsupportedOperationException("LEP is QueryLEP: " + legalEntityPartnerItem);
        // The currency always comes from the business event, and the amount in micro units is
        // passed on unchanged.
        beHandler.addEntry(account, profitCenter, eventDate, transactionType, legalEntityPartnerItem, numTransactionCurrenyMicroUnits, businessEvent.getTransactionCurrency());
    }

    @Override
    public void addAutoBooking(BookableAccount account,
                               ProfitCenter profitCenter,
                               TransactionType transactionType,
                               LegalEntityPartnerItem legalEntityPartnerItem,
                               @NotNull Date eventDate,
                               long numTransactionCurrenyMicroUnits)
    {
        // A refused account returns quietly. The reason is left in missingProperties, so the
        // caller learns of it through isValid rather than an exception.
        if (!isAutoBookingAllowed(account))
            return;
        // Runs only after the account passes, so a refused account with a query partner gives a
        // message, not an exception.
        if (legalEntityPartnerItem != null && legalEntityPartnerItem.isQuery())
            throw new UnsupportedOperationException("LEP is QueryLEP: " + legalEntityPartnerItem);
        // add the auto booking line
        bookingDataMap.getOrCreateBookingHandler(account).addValue(account,
                profitCenter,
                transactionType,
                legalEntityPartnerItem,
                eventDate,
                numTransactionCurrenyMicroUnits,
                null,
                null,
                businessEvent.getTransactionCurrency());
    }

    @Override
    public boolean isValid()
    {
        return missingProperties.isEmpty();
    }

    /**
     * The given account is checked for certain preconditions like
     * <ul>
     * <li>The financial area's position model must be a sub-ledger or a general ledger with debit equals credit</li>
     * <li>The account must be an instance of a Counter Booking Owner</li>
     * <li>There must be a counter booking data for this account, the corresponding time level and
     * financial area</li>
     * </ul>
     * Depending on which checks failed missing properties will be populated and false returned. Additionally accounts
     * that did not pass the checks will be memorized so that the missing property is only added once per account.
     * <br>
     * If all preconditions are fulfilled true will be returned.
     * @param account that will get an auto booking.
     * @return true if auto booking is allowed.
     */
    private boolean isAutoBookingAllowed(Account account)
    {
        // The position model comes from the business event's financial area, not from the account,
        // so this check gives the same answer for every account in one event.
        FinancialPositionModel positionModel = businessEvent.getFinancialArea().getGeneralLedger();
        PositionModelType type = positionModel.getPositionModelType();
        boolean validPositionModel = false;
        // A sub-ledger always passes. A general ledger passes only when its debit/credit
        // configuration has debit equal to credit. Any other model type fails.
        if (type == PositionModelType.Sub_Ledger)
            validPositionModel = true;
        else if (type == PositionModelType.General_Ledger)
            if (((GeneralLedger)positionModel).getDebitCreditConfiguration().isDebitEqualsCredit())
                validPositionModel = true;
        if (!validPositionModel)
        {
            // Because the model check fails the same way for the whole event, this gives one
            // message per distinct account. For example, auto bookings on A, A and B give two
            // messages, not three.
            if (rejectedAccounts.contains(account))
                return false;
            missingProperties.add(UITextBlock.textDE("Das Konto '%1' ist kein Hauptbuch- oder Nebenbuchkonto.\n" +
                    "Auto-Buchungen können nur auf Hauptbuch- oder Nebenbuchkonten vorgenommen werden!")
                    .param("%1", account.createIdentifiableView().getNameData())
                    .build());
            // Recorded only after the message is added, so a later call for the same account
            // returns false at the contains test above.
            rejectedAccounts.add(account);
            return false;
        }

        // Only CounterBookingOwner accounts carry counter booking settings; the cast in the lookup
        // below depends on this test.
        if (!(account instanceof CounterBookingOwner))
        {
            if (rejectedAccounts.contains(account))
                return false;
            missingProperties.add(UIText.textDE("Das Konto '%1' kann nicht für Auto-Buchungen benutzt werden!")
                    .param("%1", account.createIdentifiableView().getNameData())
                    .build());
            rejectedAccounts.add(account);
            return false;
        }
        // The lookup key is the account, the event's financial area, its time level, and a
        // container value type derived from the account.
        CounterBookingData counterBookingData = JournalCounterBookingHandlerUtil.getAssociatedData((CounterBookingOwner) account, businessEvent.getFinancialArea(), businessEvent.getTimeLevel(), AccountUtil.getCorrespondingCounterBookingContainerValueType((CounterBookingOwner) account));

        // A null result and a NoBooking result are handled alike: automatic counter booking counts
        // as switched off for this account.
        if (counterBookingData == null || counterBookingData instanceof CounterBookingData.NoBooking)
        {
            if (rejectedAccounts.contains(account))
                return false;
            // The message names the time level, the financial area and the account, so the user
            // can find the journal setting involved.
            missingProperties.add(UIText.textDE("Für das Journal (Datenebene %1 und Buchungskreis %2) ist die automatische Gegenbuchung für Konto '%3' deaktiviert.")
                    .param("%1", businessEvent.getTimeLevel().getNameData())
                    .param("%2", businessEvent.getFinancialArea().getNameData())
                    .param("%3", account.createIdentifiableView().getNameData())
                    .build());
            rejectedAccounts.add(account);
            return false;
        }
        // Reached only when all three checks pass. Nothing is added to rejectedAccounts here, so
        // accepted accounts are checked again on every call.
        return true;
    }

}
