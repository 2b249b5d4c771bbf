/*
 * Moves an account's stored values between financial positions when its parent changes or the
 * account is removed. execute first removes the values from the old parent, also clearing them
 * when the account is killed, and then adds them to the new parent. Null parents and folder
 * positions are skipped. Each step builds a fresh filtered iterator over the account's
 * value-holder values and turns it into updates. These are stored with all three aggregate types,
 * and each context's consolidatable is recorded as changed.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.DefaultValueStoreContext;
import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.StoringValueHandler.AggregateType;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueStoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.Nullable;

public class AccountParentChangeAction extends AbstractAVABChangeAction {
    private final Account account;
    private final FinancialPosition oldParent;
    private final FinancialPosition newParent;
    /**
     * True only via createKillAccountAction, which also leaves newParent null, so execute then
     * never adds values anywhere.
     */
    private final boolean killAccount;

    public static AccountParentChangeAction createKillAccountAction(Account account, FinancialPosition oldParent) {
        return new AccountParentChangeAction(account, oldParent, null, true);
    }

    public static AccountParentChangeAction createParentChangeAction(Account account,
                                                                     @Nullable FinancialPosition oldParent,
                                                                     FinancialPosition newParent) {
        return new AccountParentChangeAction(account, oldParent, newParent, false);
    }

    private AccountParentChangeAction(Account account, @Nullable FinancialPosition oldParent,
                                     FinancialPosition newParent, boolean killAccount) {
        // Passes false so the changed set exists for the reportConsolidatableChange calls in
        // storeValueUpdates.
        super(false);

        this.account = account;
        this.oldParent = oldParent;
        this.newParent = newParent;
        this.killAccount = killAccount;
    }

    @Override
    public void execute() {
        // Removal from the old parent runs before addition to the new one, and each step gets its
        // own iterator because an iterator can be walked only once.
        if (oldParent != null && !oldParent.isFolder()) {
            Set<ValueHandleStrategy> s = new HashSet<>();
            s.add(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT);
            if (killAccount) {
                s.add(ValueHandleStrategy.CLEAR_VALUES);
            }

            this.storeValueUpdates(filteredValueHolderValues(), oldParent, s);
        }

        if (newParent != null && !newParent.isFolder()) {
            // No strategy is applied here, in contrast to the removal step, so values are added to
            // the new parent.
            this.storeValueUpdates(filteredValueHolderValues(), newParent, Collections.emptySet());
        }
    }

    private void storeValueUpdates(Iterator<? extends PersistentValue> values, FinancialPosition position,
                                  Set<ValueHandleStrategy> strategy) {
        // Every value from the iterator is converted under the given strategies; all
        // generateUpdates calls in this package pass the same single-entry map with null key and
        // value.
        Collection<InnerAccountValueUpdate> updates = InnerAccountValueUpdate.generateUpdates(Collections.singletonMap(null, null), values, strategy);

        // Account moves touch the value holder and both consolidatable aggregations, unlike
        // updateParentValues, which picks a single type per target.
        EnumSet<AggregateType> aggregateTypes = EnumSet.of(AggregateType.VALUE_HOLDER, AggregateType.CONSOLIDATABLE,
                AggregateType.CONSOLIDATABLE_HIERARCHY);

        for (InnerAccountValueUpdate u: updates) {
            ValueStoreContext context = DefaultValueStoreContext.createForValueHolder(u, position, aggregateTypes,
                    false);
            u.store(context);

            // The reported holder is whatever consolidatable the context resolved for this
            // position and update, so one holder may be reported several times into the set.
            reportConsolidatableChange(context.getConsolidatable());
        }
    }

    private IteratorUtil.FilterIterator<PersistentValue> filteredValueHolderValues() {
        return new IteratorUtil.FilterIterator<PersistentValue>(ValueDatabaseFacade.getAllValueHolderValues(account)) {
            @Override
            public boolean accept(PersistentValue persistentValue) {
                FinancialValueHolder valueHolder = persistentValue.getFinancialValueHolder();

                // Keeps leaf holders, and quoted holders even when they have children; a holder
                // that is not quoted and has any value child is skipped.
                return (! valueHolder.getValueChildren().hasNext()) || QuoteSupport.isQuoted(valueHolder);
            }
        };
    }

}
