/*
 * Recomputes ledger account saldo switch values for one valuation level, starting from every
 * account the saldo switch handler reports as an activation account. For each journal booked on
 * such an account, enhance picks the holders to process from the journal's financial area and
 * passes each one to enhanceHolder. enhanceHolder builds one SaldoSwitchProcessor for the holder
 * and one per quoted consolidation reference, then applies them over the booked display
 * currencies. All updates are collected into the AVUpdateMap passed in, which must start empty.
 * recalculateLedgerAccountSaldoSwitchEnhancer is the entry point: it builds an enhancer and runs
 * it through AccountValueStoringEngine.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class SingleValuationLevelAccountSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {

    /**
     * Handler obtained from getInstance, used to find the activation accounts and their debit and
     * credit switch accounts.
     */
    private final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
    private final ValuationLevel valuationLevel;

    /**
     * The group is passed as the valuation level of a single enhancer, which the engine runs once.
     */
    public static void recalculateLedgerAccountSaldoSwitchEnhancer(final ValuationLevelGroup group) {
        final SingleValuationLevelAccountSaldoSwitchEnhancer enhancer = new SingleValuationLevelAccountSaldoSwitchEnhancer(group);
        AccountValueStoringEngine.executeEnhancer(enhancer);
    }

    /**
     * Each instance gets its own new Context, so its quoted consolidation reference cache is not
     * shared with other enhancer runs.
     */
    SingleValuationLevelAccountSaldoSwitchEnhancer(final ValuationLevel valuationLevel) {
        super(new Context());
        this.valuationLevel = valuationLevel;
    }

    @Override
    public void enhance(final AVUpdateMap avUpdateMap) {
        // Checked only when assertions are enabled.
        assert avUpdateMap.isEmpty() : "snh: there were some updates present before singleValuationLevelLedgerAccountSaldoSwitchUpdateEnhancer was started!";
        for (final BookableAccount ba : saldoSwitchHandler.getAllSaldoSwitchActivationAccounts()) {
            for (final Iterator<Journal> iterator = ba.getBookedJournals(); iterator.hasNext(); ) {
                final Journal jo = iterator.next();
                final TimeLevel tl = jo.getTimeLevel();
                final FinancialArea fa = jo.getFinancialArea();
                final LNValueStorage storage = LNValueStorage.current();
                final Set<DisplayCurrency> bookedCurrencies = storage.getBookedDimensionUsage().getAllBookedDisplayCurrencies(ba, fa);
                // Consolidation accounting areas are skipped. A consolidation area is split into
                // its financial units, each processed without quoted references. Any other area is
                // processed itself, together with its quoted consolidation references from the
                // context cache.
                if (fa instanceof ConsolidationAccountingArea) {
                    continue;
                } else if (fa instanceof ConsolidationArea) {
                    fa.getAllFinancialUnits().forEachRemaining(fu -> this.enhanceHolder(avUpdateMap, ba, tl, fu, bookedCurrencies, Collections.emptySet()));
                } else {
                    this.enhanceHolder(avUpdateMap, ba, tl, fa, bookedCurrencies,
                                       getContext().getQuotedConsolidationReferenceCache().getQuotedConsolidationReferences(fa));
                }
            }
        }
    }

    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // No follow-up enhancer is chained after this one.
        return null;
    }

    private void enhanceHolder(final AVUpdateMap map, final BookableAccount ba, final TimeLevel tl, final FinancialValueHolder fHolder,
                               final Set<DisplayCurrency> bookedCurrencies, final Set<OrganisationElementReference> quotedReferencesForHolder) {
        final BookableAccount debitSaldoSwitchAccount = this.saldoSwitchHandler.getDebitSaldoSwitchAccount(ba);
        final BookableAccount creditSaldoSwitchAccount = this.saldoSwitchHandler.getCreditSaldoSwitchAccount(ba);

        // target fHolder
        final SaldoSwitchProcessor targetProcessor = SaldoSwitchProcessor
                .createAccountProcessor(debitSaldoSwitchAccount, creditSaldoSwitchAccount, fHolder, tl, this.getContext());
        // Partner awareness is read only from the debit switch account's booking information and
        // applies to every processor below.
        final boolean partnerAware = this.saldoSwitchHandler.getSaldoSwitchBookingInformationForAccount(debitSaldoSwitchAccount)
                .isSaldoSwitchPerLegalEntityPartner();
        applyToCurrencies(targetProcessor, this.valuationLevel, bookedCurrencies, partnerAware, ValueSource.SALDO_SWITCH, map);

        // Example: an area with two quoted references yields three processors, the target plus one
        // per reference, all using the same accounts, currencies and partner flag.
        for (final OrganisationElementReference quotedConsolMember : quotedReferencesForHolder) {
            final SaldoSwitchProcessor referenceProcessor = SaldoSwitchProcessor
                    .createAccountProcessor(debitSaldoSwitchAccount, creditSaldoSwitchAccount, quotedConsolMember, tl, this.getContext());
            applyToCurrencies(referenceProcessor, this.valuationLevel, bookedCurrencies, partnerAware, ValueSource.SALDO_SWITCH, map);
        }
    }
}
