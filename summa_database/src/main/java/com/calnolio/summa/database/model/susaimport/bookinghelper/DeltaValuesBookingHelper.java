/*
 * Books movement (delta) values from a translated SuSa import document as default business events.
 * book() sets the booking period from the document's first and last booking months. It then passes
 * each source event to bookEvent, which puts every entry as a row into an ImportBEContext picked
 * by ImportBEContextHandler. Depending on the document's merge flag, there is one context per
 * source event, or one context shared by all events with the same time level, financial area,
 * valuation level delta and currency; in merge mode, equal rows are also summed per day. Once all
 * events are collected, generateEvents sorts the contexts by their earliest day, builds one
 * generator per context, and passes all of them to AccountValueStoringEngine, whose callback
 * collects the stored events as the result.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.SuSaImportValidator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.modelutil.BusinessEventSupport;
import com.calnolio.summa.shared.container.BookingItem;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.Nullable;

public class DeltaValuesBookingHelper extends DataImportBookingHelper {

    /**
     * Chooses the ImportBEContext for each source event and later turns all contexts into stored
     * business events; it lives as long as this helper, so contexts build up over one book() call.
     */
    private final ImportBEContextHandler contextHandler;
    /**
     * Maps a row key to the row already created for it, so that later entries with the same key
     * add to that row instead of creating a new one. It is non-null only when the document merges
     * business events.
     */
    private final Map<BookingItemRowKey, BookingItem.Row> rowsByKey;


    DeltaValuesBookingHelper(DataImportBookingContext dataImportBookingContext,
                             TranslatedSuSaDocument document) {
        super(dataImportBookingContext, document);

        // Row merging and context merging are switched by the same document flag. Without merging,
        // every entry becomes its own row, even when two entries are identical.
        this.rowsByKey = document.isMergeBusinessEvents() ? new HashMap<>() : null;
        // The cumulative flag is true only for the autobooking import type; it later decides which
        // position model OID each row's account is booked under.
        this.contextHandler = new ImportBEContextHandler(document.isMergeBusinessEvents(),
                                                         document.getImportType() == SuSaDocument.TYPE_AUTOBOOKING);
    }


    /**
     * Books all business events of the document.
     *
     * @return the DefaultBusinessEvents generated.
     */
    @Override
    public Set<DefaultBusinessEvent> book() {
        // SortedSet.first() and last() throw on an empty set, so the document must have at least
        // one booking month before book() is called.
        SortedSet<Month> bookingMonths = getDocument().getBookingMonths();
        MonthRange monthRange = PeriodFactory.createMonthRange(bookingMonths.first(),
                                                               bookingMonths.last());

        DataImportBookingContext dataImportBookingContext = getDataImportBookingContext();
        // The period is set on the shared context before any event is booked, so the whole import
        // is spanned from the earliest to the latest booking month.
        dataImportBookingContext.setBookingPeriod(monthRange);

        final Collection<TranslatedSuSaDocument.BusinessEvent> businessEvents = getDocument().getBusinessEvents();
        // The progress updater is read from the current transaction's context and is empty when
        // none was registered; every progress call below is guarded by ifPresent, so booking works
        // the same without one.
        final Optional<LNFCSession.ProgressBarStatusUpdater> progressBarStatusUpdater =
                Transaction.current().getContext(dataImportBookingContext, "SusaImportContext", Optional.empty());
        // The first progress phase counts source events, with one updateStatus per event in the
        // loop below.
        progressBarStatusUpdater.ifPresent(updater -> updater.initProgressBarStatusUpdater(businessEvents.size(),
                                                                                           "KEY_SusaImport",
                                                                                           UIText.DE("Extrahiere Buchungszeilen ...")));

        for (TranslatedSuSaDocument.BusinessEvent be : businessEvents) {
            progressBarStatusUpdater.ifPresent(updater -> updater.updateStatus(Text.NIL));
            bookEvent(be);
        }
        // This phase is closed before generateEvents, which starts a second progress phase for
        // storing.
        progressBarStatusUpdater.ifPresent(LNFCSession.ProgressBarStatusUpdater::sendDoneMessage);

        return contextHandler.generateEvents(dataImportBookingContext, progressBarStatusUpdater);
    }


    /**
     * Turns every entry of one source event into a booking row of that event's context, and adds
     * it to an existing row when merging finds an equal key.
     */
    private void bookEvent(TranslatedSuSaDocument.BusinessEvent businessEvent) {
        // The context is chosen once per source event, so all of its entries share one context. In
        // merge mode the choice reads the first entry's profit center, so the event must have at
        // least one entry.
        final ImportBEContext context = contextHandler.contextFor(businessEvent);

        final Date date = businessEvent.getDate();
        final TransactionCurrency currency = businessEvent.getCurrency();

        for (TranslatedSuSaDocument.Entry e : businessEvent.getEntries()) {
            final long amount = e.getAmount();
            final Account account = e.getAccount();
            final ProfitCenter profitCenter = e.getProfitCenter();
            final LegalEntityPartnerItem partnerItem = e.getLegalEntityPartnerItem();
            final String bookingText = e.getBookingText();
            final String itemKey = BusinessEventSupport.getBookingItemKey(account);

            // Only single transaction types can be booked as movement values; an entry mapped to a
            // transaction group aborts the whole import with a user error that names the account
            // and the formatted amount.
            if (e.getTransactionType() instanceof TransactionGroup) {
                FormattedNumber formattedValue = new FormattedNumber(amount, currency.getDecimalDigits(), true);
                throw new IllegalUserActionException(UITextBlock.textDE("Für die Buchung auf dem Konto '%1' mit dem Wert '%2' "
                                                            + "ist der Startwert einer Bewegungsartengruppe zugeordnet."
                                                            + " Dies ist nur beim Import kumulierter Werte möglich.\n"
                                                            + "Bitte ordnen Sie beim Import von Bewegungswerten ausschließlich Bewegungsarten zu.")
                                             .param("%1", account.getName_2())
                                             .param("%2", formattedValue.toData())
                                             .build());
            }

            // A null transaction type passes both the instanceof check and this cast. It reaches
            // addBookingRow as null, where no type is set on the row, and buildBusinessEvents may
            // later fill in the model's default type.
            final TransactionType tt = (TransactionType) e.getTransactionType();

            // The company name is registered for every entry, using the event's financial area and
            // category name together with the entry's own category.
            getDataImportBookingContext().registerCompanyName(businessEvent.getFinancialArea2(),
                                                              businessEvent.getCategoryName(),
                                                              e.getCategory());

            if (this.rowsByKey != null) {
                final BookingItemRowKey bookingItemRowKey =
                        new BookingItemRowKey(context, account, tt, profitCenter, partnerItem, bookingText);
                // The key includes the context, so rows are only merged within one context, never
                // across contexts.
                BookingItem.Row bir = this.rowsByKey.get(bookingItemRowKey);
                if (bir == null) {
                    bir = context.addBookingRow(account, profitCenter, tt, partnerItem, itemKey, bookingText, date, amount);
                    this.rowsByKey.put(bookingItemRowKey, bir);
                } else {
                    // The date may be new to this context even though the row exists, so the day
                    // column has to be added before its value is read and updated. For example, a
                    // row holding 100 on day D that gets another entry of 50 on day D ends up with
                    // 150 on day D.
                    context.ensureDay(date);
                    bir.setValue(date, bir.getValue(date) + amount);
                }
            } else {
                // Without merging, a new row is always added. Within that row, addBookingRow
                // itself adds the amount to whatever value the row holds for the day.
                context.addBookingRow(account, profitCenter, tt, partnerItem, itemKey, bookingText, date, amount);
            }
        }
    }


    /**
     * Key for a booking item row with all the attributes that must be different to not merge multiple
     * delta value rows into one.
     */
    private static class BookingItemRowKey {

        /**
         * ImportBEContext does not override equals, so this field compares by identity, which
         * keeps keys from different contexts apart.
         */
        private final ImportBEContext context;

        private final Account account;

        private final TransactionType transactionType;

        private final ProfitCenter profitCenter;

        private final LegalEntityPartnerItem partnerItem;

        private final String bookingText;


        private BookingItemRowKey(ImportBEContext context, Account account, TransactionType transactionType,
                                  ProfitCenter profitCenter, LegalEntityPartnerItem partnerItem, String bookingText) {
            this.context = context;
            this.account = account;
            this.transactionType = transactionType;
            this.profitCenter = profitCenter;
            this.partnerItem = partnerItem;
            this.bookingText = bookingText;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BookingItemRowKey)) {
                return false;
            }

            BookingItemRowKey that = (BookingItemRowKey) o;

            // Each field is compared null-safely; two keys whose field is null on both sides count
            // as equal for that field.
            if (account != null ? !account.equals(that.account) : that.account != null) {
                return false;
            }
            if (bookingText != null ? !bookingText.equals(that.bookingText) : that.bookingText != null) {
                return false;
            }
            if (context != null ? !context.equals(that.context) : that.context != null) {
                return false;
            }
            if (partnerItem != null ? !partnerItem.equals(that.partnerItem) : that.partnerItem != null) {
                return false;
            }
            if (profitCenter != null ? !profitCenter.equals(that.profitCenter) : that.profitCenter != null) {
                return false;
            }
            if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null) {
                return false;
            }

            return true;
        }


        @Override
        public int hashCode() {
            // Combines the same six fields that equals compares, with the usual multiplier of 31,
            // so equal keys get equal hashes.
            int result = (context != null ? context.hashCode() : 0);
            result = 31 * result + (account != null ? account.hashCode() : 0);
            result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
            result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
            result = 31 * result + (partnerItem != null ? partnerItem.hashCode() : 0);
            result = 31 * result + (bookingText != null ? bookingText.hashCode() : 0);
            return result;
        }
    }


    /**
     * Owns all contexts of one import. Exactly one of contextsByKey and contexts is non-null,
     * fixed by the merge flag at construction, and every method branches on which one is set.
     */
    private static class ImportBEContextHandler {

        /**
         * The contexts, organized by key (see {@link BEKey}). Only used when {@link #contexts} is <tt>null</tt>.
         */
        private final Map<BEKey, ImportBEContext> contextsByKey;

        /**
         * The contexts.
         */
        private final Set<ImportBEContext> contexts;

        /**
         * Flag for cumulative value semantics.
         */
        private final boolean cumulative;


        /**
         * Construct with two flags.
         *
         * @param mergeEvents flags whether to merge events by <em>time level, financial area, valuation level delta, currency</em>.
         * @param cumulative  flag whether to interpret the values as cumulative values.
         */
        private ImportBEContextHandler(boolean mergeEvents, boolean cumulative) {
            this.cumulative = cumulative;
            // The merge flag picks the storage: a map keyed by BEKey so events can share a
            // context, or a plain set in which every event gets its own context.
            if (mergeEvents) {
                this.contextsByKey = new HashMap<>();
                this.contexts = null;
            } else {
                this.contextsByKey = null;
                this.contexts = new HashSet<>();
            }
        }


        /**
         * Get the proper {@link ImportBEContext} for the business event <tt>be</tt>.
         *
         * @param be the BusinessEvent.
         * @return the proper ImportBEContext for <tt>be</tt>.
         */
        private ImportBEContext contextFor(TranslatedSuSaDocument.BusinessEvent be) {
            // Without merging, every call creates and registers a new context, even for two source
            // events with identical attributes.
            if (this.contexts != null) {
                final ImportBEContext result = new ImportBEContext(be);
                this.contexts.add(result);
                return result;
            } else {
                // The merge key takes the financial area from the first entry's profit center,
                // while the context's own fields are copied from the first source event that
                // creates the key. Later events with the same key only add rows to it and do not
                // change its name, description or import key and ref.
                FinancialArea fa = be.getEntries().get(0).getProfitCenter().getFinancialArea();
                final BEKey beKey = new BEKey(be.getTimeLevel(), fa, be.getValuationLevelDelta(), be.getCurrency());
                ImportBEContext result = this.contextsByKey.get(beKey);
                if (result == null) {
                    result = new ImportBEContext(be);
                    this.contextsByKey.put(beKey, result);
                }
                return result;
            }
        }


        /**
         * Builds one business event per context that has rows, grouped by time level, and stores
         * them through AccountValueStoringEngine. It returns the stored DefaultBusinessEvents.
         */
        Set<DefaultBusinessEvent> generateEvents(DataImportBookingContext dataImportBookingContext,
                                                 Optional<LNFCSession.ProgressBarStatusUpdater> progressBarStatusUpdater) {
            final List<ImportBEContext> contexts;
            if (this.contexts != null) {
                contexts = new ArrayList<>(this.contexts);
                // Contexts are sorted by their earliest day. Each context must hold at least one
                // day by now, or firstDate throws IllegalStateException during the sort.
                contexts.sort(new ImportBEContext.ImportBEContextComparator());
            } else {
                contexts = new ArrayList<>(this.contextsByKey.values());
                contexts.sort(new ImportBEContext.ImportBEContextComparator());
            }

            // Filled by buildBusinessEvents: the outer key is the time level, and the inner map
            // links each new business event to its generator.
            final Map<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> events = new HashMap<>();

            for (ImportBEContext context : contexts) {
                // Contexts are built in sorted order, and each adds at most one event, under its
                // own time level.
                context.buildBusinessEvents(events, dataImportBookingContext, this.cumulative);
            }

            final Set<DefaultBusinessEvent> result = new UnifiedSet<>(events.size());
            Consumer<TimeLevel> monthCountByTimeLevelConsumer = null;

            // The second progress phase counts time levels (the size of the outer map), not
            // business events. The storing engine is handed a consumer that reports each time
            // level's name; the consumer stays null when there is no updater.
            if (progressBarStatusUpdater.isPresent()) {
                LNFCSession.ProgressBarStatusUpdater updater = progressBarStatusUpdater.get();
                updater.initProgressBarStatusUpdater(events.size(), "KEY_SusaImport", UIText.DE("Speichere Geschäftsvorfälle ..."));
                monthCountByTimeLevelConsumer = timeLevel -> updater.updateStatus(timeLevel.getName_2());
            }

            // The engine receives the grouped events, a callback that collects each stored event
            // into the result, a function giving each event's first month from its generator
            // container, and the SuSa import validator.
            AccountValueStoringEngine.storeBusinessEvents(monthCountByTimeLevelConsumer,
                                                          events,
                                                          be -> result.add((DefaultBusinessEvent) be),
                                                          (businessEvent, container) ->
                                                                  ((DefaultBusinessEventGenerator) container).getFirstMonth(),
                                                          new SuSaImportValidator());

            progressBarStatusUpdater.ifPresent(LNFCSession.ProgressBarStatusUpdater::sendDoneMessage);

            return result;
        }


        /**
         * Class for keying the default business event context map. This class serves the basic case where we
         * merge into one event by time level, financial area, valuation level delta and currency.
         */
        private static class BEKey {

            /**
             * Holds the four attributes that decide whether two source events share one context in
             * merge mode.
             */
            private final TimeLevel timeLevel;

            private final FinancialArea financialArea;

            /**
             * Receives the source event's valuation level delta, as passed by contextFor.
             */
            private final ValuationLevel valuationLevel;

            private final TransactionCurrency currency;


            private BEKey(TimeLevel timeLevel, FinancialArea financialArea, ValuationLevel valuationLevel,
                          TransactionCurrency currency) {
                this.timeLevel = timeLevel;
                this.financialArea = financialArea;
                this.valuationLevel = valuationLevel;
                this.currency = currency;
            }


            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof BEKey)) {
                    return false;
                }

                BEKey beKey = (BEKey) o;

                // Null-safe comparison per field, as in BookingItemRowKey; the hashCode below uses
                // the same four fields.
                if (this.financialArea != null ? !this.financialArea.equals(beKey.financialArea)
                                               : beKey.financialArea != null) {
                    return false;
                }
                if (this.timeLevel != null ? !this.timeLevel.equals(beKey.timeLevel) : beKey.timeLevel != null) {
                    return false;
                }
                if (this.valuationLevel != null ? !this.valuationLevel.equals(beKey.valuationLevel)
                                                : beKey.valuationLevel != null) {
                    return false;
                }
                if (this.currency != null ? !this.currency.equals(beKey.currency) : beKey.currency != null) {
                    return false;
                }

                return true;
            }


            @Override
            public int hashCode() {
                int result = (this.timeLevel != null ? this.timeLevel.hashCode() : 0);
                result = 31 * result + (this.financialArea != null ? this.financialArea.hashCode()
                                                                   : 0);
                result = 31 * result + (this.valuationLevel != null ? this.valuationLevel.hashCode()
                                                                    : 0);
                result = 31 * result + (this.currency != null ? this.currency.hashCode() : 0);
                return result;
            }
        }
    }

    /**
     * Collects the rows of one target business event. It keeps the event attributes copied from
     * the first source event and a BookingItem whose day columns are indexed in dayIndices. It is
     * later turned into a DefaultBusinessEvent with a generator holding one block.
     */
    private static class ImportBEContext {

        private final TimeLevel timeLevel;
        private final FinancialArea financialArea;
        private final ValuationLevel valuationLevel;
        private final TransactionCurrency currency;
        private final String nameText;
        private final String description;

        private final BookingItem bookingItem;

        /**
         * Maps each day to its column index in the booking item, in the order the days were added.
         * The first new day gets index 0 and the next new day gets index 1, whatever their dates.
         */
        private final Map<Date, Integer> dayIndices = new LinkedHashMap<>();

        /**
         * The category name and folder name of the source event, used to look up the import name
         * and the master-capable setting.
         */
        @Nullable
        private final String importKey;
        @Nullable
        private final String importRef;


        /**
         * Copies all attributes from the given source event. In merge mode this is only the first
         * event for a key, so its reference and document text become the name and description of
         * the merged event.
         */
        ImportBEContext(TranslatedSuSaDocument.BusinessEvent be) {
            this.timeLevel = be.getTimeLevel();
            this.financialArea = be.getFinancialArea2();
            this.valuationLevel = be.getValuationLevelDelta();
            this.currency = be.getCurrency();
            this.nameText = be.getReference();
            this.description = be.getDocumentText();

            this.bookingItem = new BookingItem();
            this.importKey = be.getCategoryName();
            this.importRef = be.getFolderName();
        }


        public TimeLevel getTimeLevel() {
            return this.timeLevel;
        }


        public FinancialArea getFinancialArea() {
            return this.financialArea;
        }


        public ValuationLevel getValuationLevel() {
            return this.valuationLevel;
        }


        /**
         * Adds a day column only once. The new index is the day count minus one, which matches the
         * column just added when addDay appends at the end.
         */
        void ensureDay(Date day) {
            if (!this.bookingItem.containsDay(day)) {
                this.bookingItem.addDay(day);
                this.dayIndices.put(day, this.bookingItem.getDayCount() - 1);
            }
        }


        /**
         * Adds a BookingItem row.
         *
         * @param account            the account the booking is on.
         * @param profitCenter       the profit center of the account the booking is on
         * @param transactionType    the transaction type of the booking
         * @param legalEntityPartner the legal entity partner of the booking, may be <tt>null</tt>
         * @param described          the item key for the row
         * @param rowDescription     the booking text for the row
         * @param day                the day of the value for the row
         * @param value              the value for the row on the given day
         * @return the created row.
         */
        protected BookingItem.Row addBookingRow(Account account, ProfitCenter profitCenter,
                                                TransactionType transactionType,
                                                LegalEntityPartnerItem legalEntityPartner,
                                                String described, String rowDescription,
                                                Date day, long value) {
            // Each call creates a new row under the given item key; merging is decided by the
            // caller, not here.
            BookingItem.Row bir = this.bookingItem.addRow(described);

            try {
                // The profit center is stored only when it differs from its financial area's
                // default, so a row with no profit center means the default one;
                // buildBusinessEvents then passes null for it.
                bir.setAccount(account.createIdentifiableView());
                final FinancialArea fa = profitCenter.getFinancialArea();
                if (!fa.getDefaultProfitCenter().equals(profitCenter)) {
                    // only set profit center if different from the default.
                    bir.setProfitCenter(profitCenter.createIdentifiableView());
                }
            } catch (IllegalStateException e) {
                // passThrough returns the exception it is given, so each catch block rethrows the
                // original IllegalStateException unchanged.
                throw passThrough(e);
            }

            try {
                if (transactionType != null) {
                    bir.setTransactionType(transactionType.createIdentifiableView());
                }
            } catch (IllegalStateException e) {
                throw passThrough(e);
            }

            try {
                if (legalEntityPartner != null) {
                    bir.setLegalEntityPartner(legalEntityPartner.createIdentifiableView());
                }
            } catch (IllegalStateException e) {
                throw passThrough(e);
            }

            try {
                if (rowDescription != null) {
                    bir.setBookingText(rowDescription);
                }
            } catch (IllegalStateException e) {
                throw passThrough(e);
            }

            // The day column must exist before the row's value for that day can be read and
            // updated.
            ensureDay(day);

            // The amount is added to the value the row already holds for the day, rather than
            // overwriting it.
            final long previous = bir.getValue(day);
            bir.setValue(day, previous + value);

            return bir;
        }


        /**
         * Turns this context into one generator and one DefaultBusinessEvent, and adds the pair to
         * the map under the context's time level; a context without rows adds nothing.
         */
        private void buildBusinessEvents(Map<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> businessEvents,
                                         DataImportBookingContext dataImportBookingContext, boolean cumulative) {
            if (this.bookingItem.isEmpty()) {
                return;
            }
            // One booking month container is made per day, in column order, so two days in the
            // same month give two containers for the same month. This keeps the container
            // positions aligned with the day indices used for the values below.
            final Set<Date> days = this.dayIndices.keySet();
            final List<BookingMonthContainer> bookingMonths = new ArrayList<>(days.size());
            for (Date day : days) {
                final Month month = Month.create(day.getYear(), day.getMonth());
                bookingMonths.add(new BookingMonthContainer(month));
            }

            // The event's reference is used as the name when it is not empty; otherwise the name
            // comes from the import context by financial area, import key and import ref.
            final Name _defaultName;
            if (!StringUtil.isEmpty(this.nameText)) {
                _defaultName = Name.safeValueOf(this.nameText);
            } else {
                _defaultName = dataImportBookingContext.getImportName(this.financialArea, this.importKey,
                                                                      this.importRef);
            }

            // The valuation level was taken from the source event's valuation level delta, which
            // makes this cast hold.
            DefaultBusinessEventGenerator beData = new DefaultBusinessEventGenerator((ValuationLevelDelta) this.valuationLevel,
                                                                                     null, _defaultName,
                                                                                     this.financialArea, this.timeLevel,
                                                                                     DefaultBEType.SUSA_IMPORT, this.currency, null);
            if (dataImportBookingContext != null) {
                beData.setMasterCapable(dataImportBookingContext.getMasterCapable(this.financialArea, this.importKey, this.importRef));
            }

            // All rows go into one block spanning this context's booking months. The same row
            // parameter object is reused for every row and set up again by initialize at the start
            // of each one.
            GeneratedBlock block = beData.createEmptyNewBlock(beData.getName(), bookingMonths);
            GeneratedBlock.BookingRowParameter newRow = block.createParameterForBookingRowCreation();

            for (BookingItem.RowIterator iterator = this.bookingItem.getRowIterator(); iterator.hasNext();) {
                BookingItem.Row bir = iterator.next();
                final Account account = (Account)
                        IdentifiableManager.current().getIdentifiableThrowRuntimeException(bir.getAccount().getObjectID());
                // The row's item key is the account's position model OID, chosen according to the
                // cumulative flag.
                long itemKey = DefaultBusinessEvent.getPositionModelOID(account, cumulative);

                newRow.initialize(itemKey, account);

                ProfitCenter profitCenter = null;
                if (bir.getProfitCenter() != null) {
                    profitCenter = (ProfitCenter)
                            IdentifiableManager.current().getIdentifiableThrowRuntimeException(bir.getProfitCenter().getObjectID());
                }
                newRow.setProfitCenter(profitCenter);

                // A row without a transaction type gets the model's default transaction type only
                // when the account's transaction category differs from the default category;
                // otherwise the type stays null.
                TransactionType transactionType =
                        (TransactionType) SarahServerUtil.getIdentifiableOrNull(bir.getTransactionType());
                if (transactionType == null &&
                    !Util.equals(account.getTransactionCategory(),
                                 SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory())) {

                    transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
                }
                newRow.setTransactionType(transactionType);
                newRow.setLegalEntityPartnerItem((LegalEntityPartnerItem)
                                                         SarahServerUtil.getIdentifiableOrNull(bir.getLegalEntityPartner()));

                // Values are added by column index for every day of the context, so every row gets
                // an entry for every day column, including days on which it had no booking.
                for(Map.Entry<Date,Integer> dayIndex : this.dayIndices.entrySet()) {
                    final Date day = dayIndex.getKey();
                    newRow.addBookingValue(dayIndex.getValue(), bir.getValue(day));
                }

                newRow.setRowDescription(bir.getBookingText());

                block.addBookingRow(newRow);
            }

            // When the generator's name is NIL, the import name from the context is used, or the
            // literal NO_NAME when there is no booking context.
            Name name = beData.getName();
            if (name.isNIL()) {
                name = dataImportBookingContext != null
                       ? dataImportBookingContext.getImportName(this.financialArea,
                                                                this.importKey,
                                                                this.importRef)
                       : Name.valueOf("NO_NAME");
            }

            beData.setName(name);
            // A new DefaultBusinessEvent serves as the map key, and its description is built from
            // the source event's document text.
            final DefaultBusinessEvent businessEvent =
                    new DefaultBusinessEvent(this.timeLevel, this.financialArea, DefaultBEType.SUSA_IMPORT);
            businessEvent.setDescriptionMediaDocument(MediaDocument.fromString(this.description, true));

            // Groups the events by time level, creating the inner map the first time a time level
            // occurs.
            Map<BusinessEvent, BusinessEventDataContainer> beMap =
                    businessEvents.computeIfAbsent(this.timeLevel, timeLevel -> new HashMap<>());
            beMap.put(businessEvent, beData);
        }


        /**
         * Helper method to return the first date within this context.
         *
         * @return The first date of this context
         */
        private Date firstDate() {
            // Sorts a copy of the day keys and returns the smallest one. A context without days
            // throws, because the sort comparator needs a date.
            final Set<Date> sortedKeys = new TreeSet<>((o1, o2) -> o1.compareTo(o2));
            sortedKeys.addAll(this.dayIndices.keySet());
            final Iterator<Date> iter = sortedKeys.iterator();
            try {
                if (iter.hasNext()) {
                    return iter.next();
                }
            } catch (IllegalStateException e) {
                throw passThrough(e);
            }
            throw new IllegalStateException("snh: call add day before!");
        }


        /**
         * Returns the exception unchanged, so callers write throw passThrough(e) and rethrow the
         * same instance.
         */
        private static IllegalStateException passThrough(IllegalStateException e) {
            return e;
        }


        /**
         * Orders contexts by their earliest day. The same instance compares 0 without computing
         * dates. Different contexts with the same earliest day also compare 0, and because
         * List.sort is stable they keep the order of the set or map they were copied from.
         */
        private static class ImportBEContextComparator implements Comparator<ImportBEContext> {

            /**
             * Compare business-event-contexts by their first date.
             *
             * @param context0 the first context
             * @param context1 the second context
             * @return the result of comparing the first dates of the two contexts.
             */
            @Override
            public int compare(ImportBEContext context0, ImportBEContext context1) {
                if (context0 == context1) {
                    return 0;
                }
                Date first0 = context0.firstDate();
                Date first1 = context1.firstDate();
                return first0.compareTo(first1);
            }
        }


    }

}
