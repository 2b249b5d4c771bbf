/*
 * Singleton that passes one account value update on to PersistentValueUpdater2, taking the holder,
 * consolidatable, levels, partner, currencies and flags from the context and the update key.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Map;
import java.util.Optional;

import ln.imdb.persistent.LongArray;

class PersistentValueUpdater {

    /**
     * Has no fields, so the one instance can serve every caller.
     */
    private static final PersistentValueUpdater instance = new PersistentValueUpdater();

    /**
     * @return the single singleton instance of this class
     */
    static PersistentValueUpdater getInstance() {
        return instance;
    }

    /**
     * Adds or subtracts a value to an ValueHolder.
     */
    public void storeAccountValueUpdate(ValueStoreContext context, ValueUpdateKey updateKey,
                                        Map<EnhancedValueKey, LongArray> values,
                                        PersistentValueUpdater2 updater) {
        // Writes only when the context is consolidated in the key's display currency and is not
        // aggregated; otherwise the call does nothing.
        if (context.isConsolidatedIn(updateKey.getDisplayCurrency()) && !context.isAggregated()) {
            ValueHolder valueHolder = context.getValueHolder();

            Optional<LegalEntityPartner> optionalLegalEntityPartner = context.getLegalEntityPartner();
            // A partner must be in the context; with assertions off, an empty Optional makes get()
            // throw NoSuchElementException.
            assert optionalLegalEntityPartner.isPresent() : "Please provide a LegalEntityPartnerValueProvider!";
            LegalEntityPartner legalEntityPartner = optionalLegalEntityPartner.get();
            updater.updatePersistentValue(valueHolder, context.getConsolidatable(),
                    context.getTimeLevel(), context.getValuationLevel(), updateKey.getDisplayCurrency(),
                    legalEntityPartner, context.getTransactionCurrency(), updateKey.getTransactionType(),
                    context.isUnrestricted(), context.isActive(), values);
        }

    }

}
