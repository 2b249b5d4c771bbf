/*
 * Recalculates the ledger saldo switch values for a pair of saldo switch accounts and for the
 * saldo switch positions above them, but only where values were already persisted. The static
 * entry point first checks whether either account's parent position has persistent saldo switch
 * values. If so, it recalculates journals for the pair, then for each saldo switch ancestor of
 * both parent positions, and finally runs the consolidation saldo switch step with the same
 * recalculation context. Journal recalculation runs one instance of this enhancer per value holder
 * through the storing engine. Each instance updates only the delta levels and groups that already
 * have persisted values, and it ends the enhancer chain.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.JournalIterator;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Recalculates the ledger saldo switch values for a pair of saldo switch accounts and their saldo switch parent positions.
 */
public class RecalculateSinglePositionSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {
    private final BookableAccount account;
    private final BookableAccount otherAccount;
    private final FinancialValueHolder holder;
    private final Set<DisplayCurrency> displayCurrencies;
    private final TimeLevel timeLevel;

    /**
     * If both accounts share a parent position, the set holds one element. deleteIfNotRequired
     * only reaches the context and is not used directly here.
     */
    public static void recalculateLedgerPositionSaldoSwitchEnhancer(BookableAccount account, BookableAccount otherAccount, boolean deleteIfNotRequired) {
        Set<FinancialPosition> recalculatePositions = new HashSet<>();
        recalculatePositions.add(account.getParentPosition());
        recalculatePositions.add(otherAccount.getParentPosition());
        SaldoSwitchRecalculationContext saldoSwitchContext = new SaldoSwitchRecalculationContext(recalculatePositions, deleteIfNotRequired);
        // This coarse check on the whole position avoids walking all journals when nothing was
        // ever persisted for either parent.
        if(ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(account.getParentPosition()) || ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(otherAccount.getParentPosition())) {
            recalculateJournals(account, otherAccount, saldoSwitchContext);
            recalculateParentPositions(account.getParentPosition(), saldoSwitchContext);
            recalculateParentPositions(otherAccount.getParentPosition(), saldoSwitchContext);
            // This runs last, after the ledger values of the account pair and of all their saldo
            // switch ancestors are recalculated, using the same context.
            ConsolidationSaldoSwitchEnhancer.executeForSaldoSwitchRecalculation(saldoSwitchContext);
        }
    }

    private static void recalculateParentPositions(FinancialPosition position, SaldoSwitchRecalculationContext saldoSwitchContext) {
    	// Starts above the given position; the position's own account pair is already handled by
    	// the caller. Example: for a position P with a saldo switch parent A and a non-switch
    	// grandparent B, A's debit and credit position accounts are recalculated, B is skipped,
    	// and the walk stops when the parent is null.
    	FinancialPosition workingPosition = position.getParentPosition();
    	while(workingPosition != null) {
    		LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
    		if(ledgerSaldoSwitchHandler.isSaldoSwitchPosition(workingPosition)) {
    			recalculateJournals(ledgerSaldoSwitchHandler.getDebitPositionSaldoSwitchAccount(workingPosition), ledgerSaldoSwitchHandler.getCreditPositionSaldoSwitchAccount(workingPosition), saldoSwitchContext);
    		}
    		workingPosition = workingPosition.getParent_3();
    	}
    }

    private static void recalculateJournals(BookableAccount account, BookableAccount otherAccount, SaldoSwitchRecalculationContext saldoSwitchContext) {
    	final LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
        ledgerSaldoSwitchHandler.getAllSaldoSwitchParentPositionsIncludingItself(account);
    	Iterator<Journal> allJournalsIterator = JournalIterator.getAllJournalsIterator(false);
        while (allJournalsIterator.hasNext()) {
            Journal journal = allJournalsIterator.next();
            FinancialArea financialArea = journal.getFinancialArea();
            TimeLevel timeLevel = journal.getTimeLevel();
			// This finer check is per journal, on its financial area and time level, so journals
			// without persisted values for either parent are skipped.
			if(ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(account.getParentPosition(), financialArea, timeLevel) || ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(otherAccount.getParentPosition(), financialArea, timeLevel)) {
                Set<DisplayCurrency> displayCurrencies = LNValueStorage.current().getBookedDimensionUsage().getAllBookedDisplayCurrencies(financialArea);
                // With no booked display currencies in the area there is nothing to apply, so no
                // enhancer is run.
                if(displayCurrencies.isEmpty()) {
                	continue;
                }
                // A consolidation area gets one enhancer per financial unit. Any other area is
                // handled only when consolidation saldo switch is not activated for it; otherwise
                // it gets nothing here.
                if(financialArea instanceof ConsolidationArea) {
					financialArea.getAllFinancialUnits()
						.forEachRemaining(financialUnit -> AccountValueStoringEngine.executeEnhancer(new RecalculateSinglePositionSaldoSwitchEnhancer(account, otherAccount, financialUnit, timeLevel, saldoSwitchContext, displayCurrencies)));
                }
                else if(!ledgerSaldoSwitchHandler.isConsolidationSaldoSwitchActivatedFor(financialArea)) {
					AccountValueStoringEngine.executeEnhancer(new RecalculateSinglePositionSaldoSwitchEnhancer(account, otherAccount, financialArea, timeLevel, saldoSwitchContext, displayCurrencies));
                	// The quoted consolidation references come from the context's cache, which all
                	// instances of one recalculation share.
                	for(OrganisationElementReference quotedConsolidationReference : saldoSwitchContext.getQuotedConsolidationReferenceCache().getQuotedConsolidationReferences(financialArea)) {
    					AccountValueStoringEngine.executeEnhancer(new RecalculateSinglePositionSaldoSwitchEnhancer(account, otherAccount, quotedConsolidationReference, timeLevel, saldoSwitchContext, displayCurrencies));
                	}
                }
			}
        }
    }

    /**
     * The parameter named updateMap is the recalculation context; it goes to the superclass as the
     * enhancer context.
     */
    RecalculateSinglePositionSaldoSwitchEnhancer(BookableAccount account, BookableAccount otherAccount, FinancialValueHolder holder, TimeLevel timeLevel, SaldoSwitchRecalculationContext updateMap, Set<DisplayCurrency> displayCurrencies) {
        super(updateMap);
        this.holder = holder;
        this.timeLevel = timeLevel;
        this.account = account;
        this.otherAccount = otherAccount;
        this.displayCurrencies = displayCurrencies;
    }

    @Override
    public void enhance(AVUpdateMap updateMap) {
        // Each instance expects to start from an empty map. Both checks run only with assertions
        // enabled.
        assert updateMap.isEmpty() : "snh: there were some updates present before recalculateSinglePositionSaldoSwitchUpdateEnhancer was started!";
        assert getContext() instanceof SaldoSwitchRecalculationContext : "snh: unexpected case "+getContext()+" is not RecalculationContext";
        // A position processor is used here, unlike the account processor in the account-level
        // enhancer, and it gets null as its last argument.
        SaldoSwitchProcessor saldoSwitchProcessor = SaldoSwitchProcessor.createPositionProcessor(account, otherAccount, holder, timeLevel, getContext(), null);
        // The per-legal-entity-partner flag is taken only from the first account's parent
        // position.
        boolean perLegalEntityPartner = LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchPerLegalEntityPartner(account.getParentPosition());
        // Consolidation deltas are excluded. A delta level is applied only if either parent
        // position already has persisted values for this holder, time level and delta, so levels
        // that were never stored are not created.
        SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels().stream().filter(deltaValuationLevel -> deltaValuationLevel.getValuationLevelDeltaType() != ValuationLevelDeltaType.CONSOLIDATION_DELTA)
                .filter(deltaValuationLevel -> ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(account.getParentPosition(), holder, timeLevel, deltaValuationLevel) || ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(otherAccount.getParentPosition(), holder, timeLevel, deltaValuationLevel))
                .forEach(deltaValuationLevel -> applyToCurrencies(saldoSwitchProcessor, deltaValuationLevel, displayCurrencies, perLegalEntityPartner, ValueSource.SALDO_SWITCH, updateMap));
        // Groups get the same persisted-values check as delta levels.
        for(ValuationLevelGroup group : SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups()) {
            if(ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(account.getParentPosition(), holder, timeLevel, group) || ValueDatabaseFacade.hasPersistentSaldoSwitchValuesFor(otherAccount.getParentPosition(), holder, timeLevel, group)) {
                applyToCurrencies(saldoSwitchProcessor, group, displayCurrencies, perLegalEntityPartner, ValueSource.SALDO_SWITCH, updateMap);
            }
        }
    }

    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // Returning null ends the chain, so no default position enhancer follows this
        // recalculation.
        return null;
    }
}
