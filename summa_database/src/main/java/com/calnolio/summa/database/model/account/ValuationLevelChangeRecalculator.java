/*
 * Batches valuation level groups that change during one database access and processes them once,
 * after that access ends. The static schedule method finds or registers a single runner for the
 * current access and adds the group to it. When run is called, it first applies the quote
 * consolidation enhancer to all collected groups and then recalculates every saldo switch for
 * them.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.QuoteConsolidationUpdateEnhancer;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;

import java.util.HashSet;
import java.util.Set;

import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

public class ValuationLevelChangeRecalculator implements PostDatabaseAccessRunner {

    /**
     * A HashSet, so a group that is scheduled several times is processed once.
     */
    private final Set<ValuationLevelGroup> groups = new HashSet<>();

    /**
     * Synchronized so that two concurrent callers cannot both create and register a runner under
     * the same key.
     */
    public static synchronized void schedule(ValuationLevelGroup group) {
        ValuationLevelChangeRecalculator recalculatorRunner = (ValuationLevelChangeRecalculator)
            DatabaseAccess.current().getPostDatabaseAccessRunner("SaldoSwitchRecalculator");

        if (recalculatorRunner == null) {
            recalculatorRunner = new ValuationLevelChangeRecalculator();
            DatabaseAccess.current().addPostDatabaseAccessRunner("SaldoSwitchRecalculator", recalculatorRunner);
        }

        recalculatorRunner.addGroup(group);
    }

    private ValuationLevelChangeRecalculator() {
    }

    @Override
    public void run() {
        AccountValueStoringEngine.executeEnhancer(QuoteConsolidationUpdateEnhancer.
            createValuationLevelGroupChangeEnhancer(groups));
        SummaRoot.current().getLedgerSaldoSwitchHandler().recalculateAllSaldoSwitches(groups);
    }

    private void addGroup(ValuationLevelGroup group) {
        groups.add(group);
    }

}
