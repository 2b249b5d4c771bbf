/*
 * Key built from a value holder, a consolidatable financial value holder and a time level, all set
 * only in the constructor. equals and hashCode both use all three fields and treat null as a value
 * of its own, so keys with equal parts, including nulls in the same places, match in hash-based
 * maps and sets.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.financial.ValueHolder;

public class ProcessorKey {

    private ValueHolder valueHolder;
    private FinancialValueHolder consolidatable;
    private TimeLevel timeLevel;

    /**
     * Accepts an Account but stores it as the wider ValueHolder type that getValueHolder returns.
     */
    public ProcessorKey(Account valueHolder, FinancialValueHolder consolidatable, TimeLevel timeLevel) {
        this.valueHolder = valueHolder;
        this.consolidatable = consolidatable;
        this.timeLevel = timeLevel;
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    public FinancialValueHolder getConsolidatable() {
        return consolidatable;
    }

    public TimeLevel getTimeLevel() {
        return timeLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals a ProcessorKey.
        if (o == null || getClass() != o.getClass()) return false;

        ProcessorKey that = (ProcessorKey) o;

        return (consolidatable != null ? consolidatable.equals(that.consolidatable) : that.consolidatable == null) &&
               (timeLevel != null ? timeLevel.equals(that.timeLevel) : that.timeLevel == null) &&
               (valueHolder != null ? valueHolder.equals(that.valueHolder) : that.valueHolder == null);
    }

    @Override
    public int hashCode() {
        // Folds the fields with the multiplier 31, where a null field contributes 0: field hashes
        // 1, 2 and 3 give (1*31+2)*31+3 = 1026.
        int result = valueHolder != null ? valueHolder.hashCode() : 0;
        result = 31 * result + (consolidatable != null ? consolidatable.hashCode() : 0);
        result = 31 * result + (timeLevel != null ? timeLevel.hashCode() : 0);
        return result;
    }
}
