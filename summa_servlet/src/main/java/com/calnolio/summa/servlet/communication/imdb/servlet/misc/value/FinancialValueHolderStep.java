/*
 * Collects the financial value holders of the relevant financial areas from the journals booked on
 * the key's account, and remembers the area of each holder. Applying a holder sets it on the key
 * and puts its area into the shared FinancialAreaHolder, where later steps read it.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LoadedValueRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class FinancialValueHolderStep extends AbstractValueStep<FinancialValueHolder> {

    private final LoadedValueRequest request;

    /**
     * Replaced on each loadValues call; applyValue reads the map built for the loop it is running
     * in.
     */
    private Map<FinancialValueHolder, FinancialArea> holderToArea;

    FinancialValueHolderStep(@NotNull MutableValueKey key, @NotNull LoadedValueRequest request) {
        super(key);

        this.request = request;
    }

    @Override
    void applyValue(@NotNull FinancialValueHolder value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        key.setFinancialValueHolder(value);
        additionalParams.setFinancialArea(holderToArea.get(value));
    }

    @Override
    @NotNull Set<@NotNull FinancialValueHolder> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {

        holderToArea = new HashMap<>();
        ((Account) key.getValueHolder()).getBookedJournals().forEachRemaining(journal -> {
            if (!isRelevantJournal(request, journal)) {
                return;
            }

            FinancialArea area = journal.getFinancialArea();
            // A holder listed under several areas keeps the area of the last relevant journal
            // visited.
            for (FinancialValueHolder holder : request.getFinancialAreaToFinancialValueHoldersMap().get(area)) {
                holderToArea.put(holder, area);
            }
        });

        // Returns the map's key set, so a holder reached from several journals is visited once.
        return holderToArea.keySet();
    }

    private boolean isRelevantJournal(@NotNull LoadedValueRequest request, @NotNull Journal journal) {
        // A journal counts only if its time level equals the request's and its area has an entry
        // in the request's map. That entry check also keeps the map lookup in loadValues from
        // returning null.
        return journal.getTimeLevel().equals(request.getTimeLevel())
                && request.getFinancialAreaToFinancialValueHoldersMap().containsKey(journal.getFinancialArea());
    }
}
