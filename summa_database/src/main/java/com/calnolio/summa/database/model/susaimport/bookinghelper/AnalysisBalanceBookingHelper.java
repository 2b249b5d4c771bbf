/*
 * Books an analysis-balance import by turning each business event of the translated document into
 * difference bookings and then storing the generated events. book() sets the booking period from
 * the first and last booking month. It hands one context per event to an
 * ImportBusinessEventCreator, generates all events, and stores them through
 * AccountValueStoringEngine while updating an optional progress bar. For each event, loadBalances,
 * bookLedgerBalances and bookAccountDifferences run in that order and share the accountBalanceMap
 * field, which loadBalances replaces every time.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.SuSaImportValidator;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Consumer;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.StringUtil;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;

public class AnalysisBalanceBookingHelper extends DataImportBookingHelper {

    /**
     * Balances of the event now being processed. loadBalances reassigns it for each event, so it
     * only holds that event's entries until the next event is loaded.
     */
    private ImportDataAccountBalanceMap accountBalanceMap;

    AnalysisBalanceBookingHelper(DataImportBookingContext context, TranslatedSuSaDocument document) {
        super(context, document);
    }

    @Override
    public Set<DefaultBusinessEvent> book() {
        // create booking period
        SortedSet<Month> months = getDocument().getBookingMonths();
        // SortedSet.first() and last() throw on an empty set, so the document must contain at
        // least one booking month. The range runs from the earliest to the latest month.
        MonthRange bookingPeriod = PeriodFactory.createMonthRange(months.first(), months.last());
        DataImportBookingContext dataImportBookingContext = getDataImportBookingContext();
        dataImportBookingContext.setBookingPeriod(bookingPeriod);

        ImportBusinessEventCreator beBuilder = new ImportBusinessEventCreator(dataImportBookingContext);
        Collection<TranslatedSuSaDocument.BusinessEvent> bookingEvents = getDocument().getBusinessEvents();
        // The progress updater is looked up in the current transaction's context, with
        // Optional.empty() passed as the default, so an import without a registered updater
        // reports no progress.
        Optional<LNFCSession.ProgressBarStatusUpdater> progressBarStatusUpdater = (Optional<LNFCSession.ProgressBarStatusUpdater>) Transaction.current().getContext(dataImportBookingContext, "SusaImportContext", Optional.empty());
        for (TranslatedSuSaDocument.BusinessEvent e : bookingEvents) {
            ImportBEContext beContext = new ImportBEContext(e);
            // loadBalances adds the difference bookings to beContext, so it has to run before the
            // context is handed to the builder.
            loadBalances(beContext);
            beBuilder.addContext(beContext);
        }

        Map<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> events = beBuilder.getEvents();
        // Sized from the number of time levels in events. Both generateAll and the storing engine
        // add to this one set, so an event added twice appears only once.
        Set<DefaultBusinessEvent> result = new UnifiedSet<>(events.size());
        beBuilder.generateAll(result::add);
        // Stays null when there is no progress bar, and then the storing engine receives a null
        // updater.
        Consumer<TimeLevel> progressUpdater = null;
        if (progressBarStatusUpdater.isPresent()) {
            LNFCSession.ProgressBarStatusUpdater statusUpdater = progressBarStatusUpdater.get();
            statusUpdater.initProgressBarStatusUpdater(events.size(), "KEY_SusaImport", UIText.DE("Speichere Geschäftsvorfälle ..."));

            progressUpdater = (timeLevel) -> statusUpdater.updateStatus(timeLevel.getName_2());
        }
        // The fourth argument supplies the first month of each event from its data source, which
        // is cast to DefaultBusinessEventGenerator.
        AccountValueStoringEngine.storeBusinessEvents(progressUpdater, events, e -> result.add((DefaultBusinessEvent) e), (e, ds) -> ((DefaultBusinessEventGenerator) ds).getFirstMonth(), new SuSaImportValidator());
        progressBarStatusUpdater.ifPresent(LNFCSession.ProgressBarStatusUpdater::sendDoneMessage);
        return result;
    }

    private void loadBalances(ImportBEContext context) {
        // A fresh map for this event's time level and financial area replaces the previous event's
        // map.
        accountBalanceMap = ImportDataAccountBalanceMap.create((byte) 4, context.getTimeLevel(), context.getFinancialArea());
        for (TranslatedSuSaDocument.Entry entry : context.getEntries()) {
            accountBalanceMap.addEntry(entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(), entry.getLegalEntityPartnerItem(), entry.getAmount(), entry.getBookingText());
            // Called once per entry with the same area and reference number, so the context can
            // receive the same registration several times for one event.
            getDataImportBookingContext().registerCompanyName(context.getFinancialArea(), context.getReferenceNumber(), entry.getCategory());
        }
        bookLedgerBalances(context);
    }

    private void bookLedgerBalances(ImportBEContext context) {
        // The map's account ids are resolved through the IdentifiableManager and cast as a raw
        // list to ledgers. Each ledger is then walked account by account.
        List<AbstractLedger> ledgers = (List<AbstractLedger>) (List) IdentifiableManager.current().getIdentifiablesThrowRuntimeException(accountBalanceMap.getAccountIds());
        for (AbstractLedger l : ledgers) {
            Iterator<? extends Account> accountIterator = AccountUtil.getAllBookableAccounts(l);
            while (accountIterator.hasNext()) {
                Account a = accountIterator.next();
                // Only bookable accounts that appear in the imported balances get difference
                // bookings. All other accounts of the ledger are skipped.
                if (!accountBalanceMap.containsAccount(a)) {
                    continue;
                }
                TransactionCategory tc = a.getTransactionCategory();
                // Books once per tuple recorded for the account. Element A is the partner item and
                // element B is the profit center.
                for (Tuple tuple : accountBalanceMap.getTuples(a)) {
                    LegalEntityPartnerItem partnerItem = (LegalEntityPartnerItem) tuple.getA();
                    ProfitCenter p = (ProfitCenter) tuple.getB();
                    bookAccountDifferences(context, a, p, tc, partnerItem);
                }
            }
        }
    }

    private void bookAccountDifferences(ImportBEContext context, Account a, ProfitCenter p, TransactionCategory tc, LegalEntityPartnerItem partnerItem) {
        // When true, stored values are subtracted so that only the gap to the imported figure is
        // booked. When false, the imported figures are booked unchanged.
        boolean adjustStartValue = accountBalanceMap.needsStartValueAdjustment(a, p, partnerItem);

        // Running total of every booking made below. It is offset at the end by a single counter
        // booking.
        long sum = 0;
        // Key for loading already stored values: this account, profit center and partner, the
        // event's transaction currency and its display currency, with the import-exclusion value
        // sources left out.
        MutableValueKey aggregationKey = new MutableValueKey();
        aggregationKey.setExcludeValueSources(ValueSourceGroup.IMPORT_EXCLUSION);
        aggregationKey.setValueHolder(a);
        aggregationKey.setFinancialValueHolder(p);
        aggregationKey.setTransactionCurrency(context.getTransactionCurrency());
        aggregationKey.setDisplayCurrency(context.getTransactionCurrency().getDisplayCurrency());
        aggregationKey.setLegalEntityPartner(partnerItem);
        for (TransactionGroup tg : tc.getTransactionGroups()) {
            long startValueDifference = accountBalanceMap.getStartValue(a, p, tg, partnerItem);
            String textStart = accountBalanceMap.getStartValueText(a, p, tg, partnerItem);
            if (adjustStartValue) {
                // Subtracts the stored value of this transaction group at the financial year
                // start. For example, an imported 1000 against a stored 800 books 200.
                startValueDifference -= context.loadValue(tg, false, aggregationKey).getValue(context.getFinancialYearStart(), (byte) 21);
            }
            // A zero start difference books nothing. A missing text falls back to a generated
            // label that names the transaction group.
            if (startValueDifference != 0) {
                if (StringUtil.isEmpty(textStart)) {
                    textStart = DisplayDataFormatContextManager.toDisplayString(UIText.textDE("Differenz im Startwert (%1)")
                            .param("%1", tg.getName_2())
                            .build());
                }
                context.addBooking(a, p, tg.getDifferingStartValuesTransactionType(), partnerItem, textStart, startValueDifference);
                sum += startValueDifference;
            }
            for (TransactionType tt : tg.getTransactionTypes()) {
                if (tt.isQueryTransactionType()) {
                    continue;
                }
                long ytdValue = accountBalanceMap.getYtdValue(a, p, tt, partnerItem);
                // Taken before any adjustment. An imported YTD value of zero counts as not
                // imported, and only then is a default text generated.
                boolean isNotImported = ytdValue == 0;
                // The adjustment needs both a period and the start-value flag. For example, an
                // imported 500 against a stored 300 books 200. Without a period, the full imported
                // value is booked.
                if (context.getPeriod() != null && adjustStartValue) {
                    ytdValue -= context.loadValue(tt, false, aggregationKey).getValue(context.getPeriod(), (byte) 23);
                }
                String ytdText = accountBalanceMap.getYtdValueText(a, p, tt, partnerItem);
                if (isNotImported && StringUtil.isEmpty(ytdText)) {
                    ytdText = DisplayDataFormatContextManager.toDisplayString(UIText.textDE("Anpassung an YTD-Wert (%1)")
                            .param("%1", tt.getName_2())
                            .build());
                }
                // Unlike the start-value booking, this one is added even when ytdValue is zero.
                context.addBooking(a, p, tt, partnerItem, ytdText, ytdValue);

                sum += ytdValue;
            }
        }
        // The counter booking has no transaction type and balances the account. For example, a
        // start difference of 200 plus YTD bookings of 200 and -50 gives a sum of 350 and a
        // counter booking of -350.
        if (sum != 0) {
            context.addBooking(a, p, null, partnerItem, DisplayDataFormatContextManager.toDisplayString(UIText.DE("Gegenbuchung")), -sum);
        }
    }

}
