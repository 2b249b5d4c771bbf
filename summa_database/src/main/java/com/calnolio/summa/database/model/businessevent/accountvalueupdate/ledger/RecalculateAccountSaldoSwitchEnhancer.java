/*
 * Recalculates the ledger saldo switch values of one account. It walks every journal booked on the
 * account and skips journals on an archived time level or in a consolidation accounting area. For
 * each remaining journal it hands value holders to an inner helper, which builds an account saldo
 * switch processor and applies it across the booked display currencies. The helper works from the
 * debit and credit saldo switch accounts derived from the account. It covers every
 * non-consolidation delta valuation level and every valuation level group, and all results go into
 * the update map passed to enhance. The chain then continues with a default position enhancer that
 * shares this enhancer's context.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.Iterator;
import java.util.Set;

/**
 * Recalculates the ledger saldo switch values of an account.
 */
public class RecalculateAccountSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {
    private final BookableAccount account;

    public RecalculateAccountSaldoSwitchEnhancer(BookableAccount account) {
        // A fresh context is created here, so its quoted consolidation reference cache starts
        // empty and is filled while this enhancer runs; getNextEnhancer hands the same context on.
        super(new AVUpdateEnhancer.Context());
        this.account = account;
    }

    @Override
    public void enhance(AVUpdateMap updateMap) {
        // Precondition: the map must hold only what this enhancer adds. The check runs only when
        // assertions are enabled.
        assert updateMap.isEmpty() : "snh: there were some updates present before enableLedgerAccountSaldoSwitchUpdateEnhancer was started!";
        // Built once per enhance call, so the valuation levels, groups and debit/credit accounts
        // are looked up once rather than per journal.
        SaldoSwitchRecalculationHelper helper = new SaldoSwitchRecalculationHelper(updateMap, account);
        Iterator<Journal> allJournalsIterator = account.getBookedJournals();
        while (allJournalsIterator.hasNext()) {
            Journal journal = allJournalsIterator.next();
            if(journal.getTimeLevel().isArchived()) {
                continue;
            }
            FinancialArea financialArea = journal.getFinancialArea();
            if (financialArea instanceof ConsolidationAccountingArea) {
                continue;
            }
            Set<DisplayCurrency> displayCurrencies = LNValueStorage.current().getBookedDimensionUsage().getAllBookedDisplayCurrencies(account, financialArea);
            // A consolidation area is not recalculated as a holder itself; each of its financial
            // units is recalculated instead. Any other area is recalculated, followed by every
            // quoted consolidation reference the context's cache reports for it.
            if(financialArea instanceof ConsolidationArea) {
                financialArea.getAllFinancialUnits().forEachRemaining(financialUnit -> helper.recalculateHolder(financialUnit, journal.getTimeLevel(), displayCurrencies));
            }
            else {
                helper.recalculateHolder(financialArea, journal.getTimeLevel(), displayCurrencies);
                for(OrganisationElementReference organisationElementReference : getContext().getQuotedConsolidationReferenceCache().getQuotedConsolidationReferences(financialArea)) {
                    helper.recalculateHolder(organisationElementReference, journal.getTimeLevel(), displayCurrencies);
                }
            }
        }
    }

    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // Passing getContext() lets the next enhancer reuse the reference cache filled above.
        return new DefaultPositionSaldoSwitchEnhancer(getContext());
    }

    /**
     * Holds the lookups shared by all holders of one enhance run and writes every result into the
     * same update map.
     */
    private class SaldoSwitchRecalculationHelper {
        private final AVUpdateMap updateMap;
        private final Set<ValuationLevelDelta> deltaValuationLevels;
        private final Set<ValuationLevelGroup> valuationLevelGroups;
        private final BookableAccount debitAccount;
        private final BookableAccount creditAccount;

        private SaldoSwitchRecalculationHelper(AVUpdateMap updateMap, BookableAccount account) {
            this.updateMap = updateMap;
            deltaValuationLevels = SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels();
            valuationLevelGroups = SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups();
            LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler = SummaRoot.current().getLedgerSaldoSwitchHandler();
            debitAccount = ledgerSaldoSwitchHandler.getDebitSaldoSwitchAccount(account);
            creditAccount = ledgerSaldoSwitchHandler.getCreditSaldoSwitchAccount(account);
        }

        private void recalculateHolder(FinancialValueHolder valueHolder, TimeLevel timeLevel, Set<DisplayCurrency> displayCurrencies) {
            SaldoSwitchProcessor saldoSwitchProcessor = SaldoSwitchProcessor.createAccountProcessor(debitAccount, creditAccount, valueHolder, timeLevel, getContext());
            // The per-legal-entity-partner flag is read only from the debit account's booking
            // information.
            boolean perLegalEntityPartner = LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(debitAccount).isSaldoSwitchPerLegalEntityPartner();

            // Consolidation deltas are excluded here, while all valuation level groups below are
            // applied without filtering.
            deltaValuationLevels.stream().filter(deltaValuationLevel -> deltaValuationLevel.getValuationLevelDeltaType() != ValuationLevelDeltaType.CONSOLIDATION_DELTA)
                    .forEach(deltaValuationLevel -> applyToCurrencies(saldoSwitchProcessor, deltaValuationLevel, displayCurrencies, perLegalEntityPartner, ValueSource.SALDO_SWITCH, updateMap));

            for(ValuationLevelGroup group : valuationLevelGroups) {
                applyToCurrencies(saldoSwitchProcessor, group, displayCurrencies, perLegalEntityPartner, ValueSource.SALDO_SWITCH, updateMap);
            }
        }
    }
}
