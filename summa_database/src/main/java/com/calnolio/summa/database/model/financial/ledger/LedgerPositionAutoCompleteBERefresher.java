/*
 * Re-updates the business events reached through the accounts of a ledger position subtree for one
 * counter booking owner. refresh first walks the tree through collectBusinessEvents, gathering the
 * events via AccountUtil.putAllAutoCompleteBEs into one set. Only then does it update each event
 * with the counter-booking-only filter.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.position.Position;

import java.util.Set;

import org.eclipse.collections.impl.factory.Sets;
import org.jetbrains.annotations.NotNull;

final class LedgerPositionAutoCompleteBERefresher {
    @NotNull
    private final CounterBookingOwner owner;
    @NotNull
    private final LedgerPosition position;

    LedgerPositionAutoCompleteBERefresher(@NotNull CounterBookingOwner owner, @NotNull LedgerPosition position) {
        this.owner = owner;
        this.position = position;
    }

    void refresh() {
        // A set, so an event reached through several accounts is updated only once.
        Set<BusinessEvent> autoCompleteBEs = Sets.mutable.empty();
        collectBusinessEvents(this.position, autoCompleteBEs);
        // The filter is fetched once and reused for every event.
        CounterBooking.Filter filter = CounterBooking.getOnlyCounterBookingEntriesFilter();
        for (BusinessEvent be : autoCompleteBEs) {
            be.update(null, filter);
        }
    }

    private void collectBusinessEvents(LedgerPosition parent, Set<BusinessEvent> autoComleteBEs) {
        // Only LedgerPosition children are recursed into, so other child kinds and their subtrees
        // are skipped, and children are handled before the parent's own accounts.
        for (Position child : parent.getChildren()) {
            if (child instanceof LedgerPosition) {
                collectBusinessEvents((LedgerPosition) child, autoComleteBEs);
            }
        }
        for (Account account : parent.getAccounts()) {
            // Each account is passed together with the position that directly holds it.
            AccountUtil.putAllAutoCompleteBEs(account, this.owner, parent, autoComleteBEs);
        }
    }
}
