/*
 * Base class for change actions that record which consolidatables they touched. A subclass passes
 * allChanged to the constructor; when it is false, the subclass records holders through
 * reportConsolidatableChange, and when it is true no set exists. updateParentValues stores each
 * update from a supplier against a target holder. The aggregate types for those updates are chosen
 * by the target's kind.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.DefaultValueStoreContext;
import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.StoringValueHandler.AggregateType;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAVABChangeAction implements AVABChangeAction<FinancialValueHolder> {
    private final boolean allChanged;
    /**
     * Created only when allChanged is false; with allChanged true it stays null, so
     * getChangedConsolidatables returns null and reportConsolidatableChange must not be called.
     */
    private Set<FinancialValueHolder> changedConsolidatables;

    protected AbstractAVABChangeAction(boolean allChanged) {
        this.allChanged = allChanged;

        if (! allChanged) {
            changedConsolidatables = new HashSet<>();
        }
    }

    @Override
    public final boolean allConsolidatablesChanged() {
        return allChanged;
    }

    @Override
    public final Set<FinancialValueHolder> getChangedConsolidatables() {
        return changedConsolidatables;
    }

    protected final void updateParentValues(FinancialValueHolder target, Supplier<Collection<InnerAccountValueUpdate>> supplier) {
        // A null target means there is no parent to update, so the supplier is never called.
        if (target == null)
            return;

        EnumSet<AggregateType> aggregateTypes = getAggregateTypes(target);

        // The supplier is evaluated once, after the aggregate types are resolved, so an
        // unsupported target type throws before any update is generated.
        for (InnerAccountValueUpdate u: supplier.get()) {
            u.store(DefaultValueStoreContext.createForConsolidatable(u, target, aggregateValueSourceValuesToTotalValues(), aggregateTypes));
        }
    }

    protected final void reportConsolidatableChange(FinancialValueHolder consolidatable) {
        changedConsolidatables.add(consolidatable);
    }

    /**
     * Subclasses may override this; the result is passed into every store context built by
     * updateParentValues.
     */
    protected boolean aggregateValueSourceValuesToTotalValues() {
        return true;
    }

    @NotNull
    protected EnumSet<AggregateType> getAggregateTypes(FinancialValueHolder consolidatable) {
        // The checks run in order, so a holder matching both branches gets CONSOLIDATABLE; any
        // holder of another type throws IllegalStateException.
        if (consolidatable instanceof AccountingAreaElement || consolidatable instanceof ConsolidationAreaElement)
            return EnumSet.of(AggregateType.CONSOLIDATABLE);

        if (consolidatable instanceof OrganisationElement)
            return EnumSet.of(AggregateType.CONSOLIDATABLE_HIERARCHY);

        throw new IllegalStateException("snh: unknown type of element: original or reference expected!");
    }
}
