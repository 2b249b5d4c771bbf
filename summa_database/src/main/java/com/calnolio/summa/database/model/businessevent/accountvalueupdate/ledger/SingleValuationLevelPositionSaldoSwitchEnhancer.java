/*
 * Recomputes saldo switch values of a set of financial positions for one valuation level, touching
 * only values that are already persisted. recalculateLedgerPositionSaldoSwitchEnhancer walks all
 * journals, creates one enhancer per time level and holder, and runs each at once through
 * AccountValueStoringEngine; all of these enhancers share one ValuationLevelGroupChangeContext.
 * Each enhancer's enhance gets its processors from a SaldoSwitchProcessorManager and narrows the
 * work in three steps: by position, by currency and, for partner-aware switches, by legal entity
 * partner. Updates are written into the given AVUpdateMap. After all journals, the consolidation
 * saldo switch is run with the same context.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.JournalIterator;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.ValuationLevelGroupChangeContext;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Updates the saldo switch values of the given
 * {@link com.calnolio.summa.database.model.financial.FinancialPosition}s for a given {@link ValuationLevel}.
 */
public class SingleValuationLevelPositionSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {

    /**
     * Handler obtained from getInstance, used to tell whether a position's switch is kept per
     * legal entity partner.
     */
    private final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
    /**
     * Time level and holder fix the slice of values this enhancer updates; positions limits what
     * the processor manager covers.
     */
    private final TimeLevel timeLevel;
    private final FinancialValueHolder holder;
    private final ValuationLevel valuationLevel;
    private final Set<FinancialPosition> positions;
    /**
     * Booked display currencies of the journal's financial area; only these are candidates for
     * updates.
     */
    private final Set<DisplayCurrency> displayCurrencies;

    public static void recalculateLedgerPositionSaldoSwitchEnhancer(final ValuationLevelGroup group, final Set<FinancialPosition> positions) {
        // One context serves the whole run, so all enhancers and the final consolidation step
        // share its quoted consolidation reference cache.
        final ValuationLevelGroupChangeContext context = new ValuationLevelGroupChangeContext(Collections.singleton(group));
        for (final Iterator<Journal> journalIterator = JournalIterator.getAllJournalsIterator(false); journalIterator.hasNext(); ) {
            final Journal journal = journalIterator.next();
            final TimeLevel tl = journal.getTimeLevel();
            final FinancialArea fa = journal.getFinancialArea();
            final LNValueStorage storage = LNValueStorage.current();
            final Set<DisplayCurrency> bookedCurrencies = storage.getBookedDimensionUsage().getAllBookedDisplayCurrencies(fa);
            // Journals whose financial area has no booked display currency produce no enhancer.
            if (bookedCurrencies.isEmpty()) {
                continue;
            }
            // A consolidation area gets one enhancer per financial unit and none for quoted
            // references.
            if (fa instanceof ConsolidationArea) {
                fa.getAllFinancialUnits().forEachRemaining(fu -> {
                    final SingleValuationLevelPositionSaldoSwitchEnhancer enhancer =
                            new SingleValuationLevelPositionSaldoSwitchEnhancer(tl, fu, group, positions, context, bookedCurrencies);
                    AccountValueStoringEngine.executeEnhancer(enhancer);
                });
            } else {
                final SingleValuationLevelPositionSaldoSwitchEnhancer enhancer =
                        new SingleValuationLevelPositionSaldoSwitchEnhancer(tl, fa, group, positions, context, bookedCurrencies);
                AccountValueStoringEngine.executeEnhancer(enhancer);
                //we have to take care of quoted consolidation elements: their saldo switches are executed twice: once with the target and once
                //for every element!
                for (final OrganisationElementReference reference : context.getQuotedConsolidationReferenceCache()
                        .getQuotedConsolidationReferences(fa)) {
                    final SingleValuationLevelPositionSaldoSwitchEnhancer referenceEnhancer =
                            new SingleValuationLevelPositionSaldoSwitchEnhancer(tl, reference, group, positions, context, bookedCurrencies);
                    AccountValueStoringEngine.executeEnhancer(referenceEnhancer);
                }
            }
        }
        // Runs only after every journal has been processed, using the same context as the
        // enhancers above.
        ConsolidationSaldoSwitchEnhancer.executeForValuationLevelGroupChange(context);
    }

    /**
     * The context is passed in so that the enhancers of one run share it.
     */
    SingleValuationLevelPositionSaldoSwitchEnhancer(final TimeLevel timeLevel, final FinancialValueHolder holder,
                                                    final ValuationLevel valuationLevel, final Set<FinancialPosition> positions, final Context context,
                                                    final Set<DisplayCurrency> bookedCurrencies) {
        super(context);
        this.timeLevel = timeLevel;
        this.holder = holder;
        this.valuationLevel = valuationLevel;
        this.positions = positions;
        this.displayCurrencies = bookedCurrencies;
    }

    @Override
    public void enhance(final AVUpdateMap avUpdateMap) {
        // Checked only when assertions are enabled.
        assert avUpdateMap.isEmpty() : "snh: there were some updates present before singleValuationLevelLedgerPositionSaldoSwitchUpdateEnhancer was started!";
        final SaldoSwitchProcessorManager pm = SaldoSwitchProcessorManager
                .createProcessorManagerForValuationGroupChange(avUpdateMap, this.getContext(), this.positions, this.timeLevel, this.holder);
        for (final SaldoSwitchProcessor processor : pm.getProcessors()) {
            final BookableAccount debitAccount = processor.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT);
            final BookableAccount creditAccount = processor.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT);

            // Skips processors where neither the debit nor the credit account's parent position
            // has persisted saldo switch values for this holder, time level and valuation level.
            if (!ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(debitAccount.getParentPosition(), this.holder, this.timeLevel, this.valuationLevel)
                    && !ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(creditAccount.getParentPosition(), this.holder, this.timeLevel, this.valuationLevel)) {
                //no updates required to execute
                continue;
            }
            // Partner awareness is taken from the debit account's parent position only.
            final boolean partnerAwareSwitch = this.saldoSwitchHandler.isPositionSaldoSwitchPerLegalEntityPartner(debitAccount.getParentPosition());

            final Collection tuples;
            // Without partners, the tuples are fetched once per processor with a null partner and
            // reused for every currency; the partner-aware path never reads them.
            if (!partnerAwareSwitch) {
                tuples = processor.getTuplesFor((LegalEntityPartnerItem) null);
            } else {
                tuples = null;
            }
            // Keeps only currencies with persisted values on either position. Example: booked
            // currencies EUR and USD, with persisted values only for EUR on the debit position,
            // means only EUR is updated.
            this.displayCurrencies.stream().filter(currency ->
                    ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(debitAccount.getParentPosition(), this.holder, this.timeLevel, this.valuationLevel, currency)
                            || ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(creditAccount.getParentPosition(), this.holder, this.timeLevel, this.valuationLevel, currency)
            ).forEach(currency -> {
                if (partnerAwareSwitch) {
                    // Booked partners are collected into a set, so a partner that appears in
                    // several cached tuples is applied only once per currency.
                    for (final LegalEntityPartnerItem legalEntityPartnerItem : processor.getCachedBookedPartners().stream().map(Tuple::getA).collect(Collectors.toSet())) {
                        // A partner is updated only if either position has persisted values for it
                        // in this currency.
                        if (ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(debitAccount.getParentPosition(), this.holder, this.timeLevel, this.valuationLevel, currency, legalEntityPartnerItem)
                                || ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(creditAccount.getParentPosition(), this.holder, this.timeLevel, this.valuationLevel, currency, legalEntityPartnerItem)
                        ) {
                            applyToItem(processor, this.valuationLevel, legalEntityPartnerItem, currency, ValueSource.SALDO_SWITCH, avUpdateMap);
                        }
                    }
                } else {
                    applyToCollection(processor, this.valuationLevel, tuples, currency, ValueSource.SALDO_SWITCH, avUpdateMap);
                }
            });
        }
    }

    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // No follow-up enhancer is chained.
        return null;
    }
}
