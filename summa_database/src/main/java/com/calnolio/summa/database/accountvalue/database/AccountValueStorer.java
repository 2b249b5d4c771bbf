package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Map;
import java.util.Optional;

import ln.imdb.persistent.LongArray;

/**
 * Stateless utility class for handling values on saldo switches.
 */
class AccountValueStorer {

    /**
     * The class has no state, so one shared instance serves all callers.
     */
    private static final AccountValueStorer instance = new AccountValueStorer();

    static AccountValueStorer getInstance() {
        return instance;
    }

    /**
     * Stores a single value transaction on all mapped saldo switches with a value that was changed.
     *
     * @param updateContext context of the current change
     * @param key           identifies the value update
     * @param storableValuesMap stores all values that can be stored at this valuation level
     * @param valueUpdater  used to update the value of each correspondent saldo switch position
     */
    public void storeAccountValueUpdate(
            ValueStoreContext updateContext,
            ValueUpdateKey key,
            Map<EnhancedValueKey, LongArray> storableValuesMap,
            PersistentValueUpdater2 valueUpdater
    ) {
        // Without partner items there is no saldo switch value to store.
        if (!updateContext.hasPartnerItems()) return;
        for (Map.Entry<EnhancedValueKey, LongArray> e : storableValuesMap.entrySet()) {
            LongArray value = e.getValue();
            // Entries with no values would only produce empty updates.
            if (!value.containsValues()) continue; // empty values are skipped
            if (!ValueSource.shouldAggregateToTotalValue(e.getKey().getValueSource()))
                continue; // only values whose source aggregates to the total value
            Optional<? extends LegalEntityPartner> partnerOpt = updateContext.getLegalEntityPartner();
            // The assertion runs only with assertions enabled. The cast below expects the partner
            // to be a LegalEntityPartnerItem.
            assert partnerOpt.isPresent() : "Please provide a LegalEntityPartner";
            // Each stored value entry triggers one update per position that the context matches.
            for (FinancialPosition position : updateContext.getFinancialPositions()) {
                if (updateContext.matchesPosition(position))
                    valueUpdater.updatePositionSaldoSwitchValue(
                            position, updateContext.getConsolidatable(), updateContext.getTimeLevel(),
                            updateContext.getValuationLevel(), key.getDisplayCurrency(),
                            (LegalEntityPartnerItem) partnerOpt.get(), key.getTransactionType(),
                            updateContext.isActive(), value);
            }
        }
    }
}
