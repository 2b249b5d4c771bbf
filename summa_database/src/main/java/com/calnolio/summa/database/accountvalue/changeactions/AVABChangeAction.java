/*
 * Defines a unit of change to cached financial values: execute applies it, and the two query
 * methods then tell callers whether every consolidatable must be treated as changed or only the
 * returned set. The shared structureChanged instance does nothing on execute and reports
 * everything changed, with an empty set.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;

import java.util.Collections;
import java.util.Set;

public interface AVABChangeAction<T extends FinancialValueHolder> {
    /**
     * the structure was changed too much: the complete cache is invalid after this action.
     */
    AVABChangeAction<FinancialValueHolder> structureChanged = new AVABChangeAction<FinancialValueHolder>() {
        @Override
        public void execute() {}

        @Override
        public boolean allConsolidatablesChanged() {
            return true;
        }

        @Override
        public Set<FinancialValueHolder> getChangedConsolidatables() {
            return Collections.emptySet();
        }
    };

    void execute();

    boolean allConsolidatablesChanged();

    Set<T> getChangedConsolidatables();
}
