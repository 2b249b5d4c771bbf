/*
 * Reads and stores account values along the legal entity partner tree. Reading returns the
 * time-level value directly in some cases; otherwise it sums the values of the child partners
 * recursively, with the partner filter set to PARTNER_GROUP. Storing walks from a partner up
 * through its parents, hands each caching partner to DatabaseValueHandler, and sets the context's
 * partner back at the end.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Map;
import java.util.Optional;

import ln.imdb.Revision;
import ln.imdb.persistent.LongArray;

/**
 * ValueHandler for partner aggregation.
 */
class LegalEntityPartnerValueHandler implements StoringValueHandler, ValueReader {

    /**
     * Keeps no state, so one instance serves all callers.
     */
    private static LegalEntityPartnerValueHandler instance = new LegalEntityPartnerValueHandler();

    static LegalEntityPartnerValueHandler getInstance() {
        return instance;
    }

    /**
     * ValueReader
     * Aggregation on the partner-tree.
     */
    @Override
    public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision atRevision) {
        TechnicalValueArray value = TechnicalValueArray.getEmptyArray();

        LegalEntityPartner originalPartner = key.getLegalEntityPartner();

        ValueSourceGroup valueSourceGroupToInclude = key.getValueSourceGroup();
        ValueSourceGroup valueSourceGroupToExclude = key.getValueSourceGroupToExclude();

        // && binds tighter than ||, so an item always takes the time-level path whatever its value
        // source groups, while a partner takes it only when caching is on and both groups are
        // empty.
        if (valueSourceGroupToInclude.isEmpty() &&
                valueSourceGroupToExclude.isEmpty() &&
                originalPartner.isAccountValueCachingActivated() ||
                originalPartner instanceof LegalEntityPartnerItem) {
            value = TimeLevelValueHandler.getTimeLevelHandler().getValue(key, storage, atRevision);

        } else {
            // The filter is switched for the child reads and restored together with the partner;
            // children that are not LegalEntityPartner are skipped, so a partner with none yields
            // the empty array.
            LegalEntityPartnerFilter filterBackup = key.getPartnerFilter();
            key.setPartnerFilter(LegalEntityPartnerFilter.PARTNER_GROUP);

            for (LegalEntityPartnerElement childElement : originalPartner.getChildren()) {
                if (childElement instanceof LegalEntityPartner) {
                    key.setLegalEntityPartner((LegalEntityPartner) childElement);
                    // The recursive call lets each child choose again between a direct read and a
                    // further descent.
                    value = value.sum(getValue(key, storage, atRevision));
                }
            }
            key.setLegalEntityPartner(originalPartner);
            key.setPartnerFilter(filterBackup);
        }

        return value;
    }

    /**
     * StoringValueHandler
     */
    @Override
    public void storeAccountValueUpdate(ValueStoreContext context, InnerAccountValueUpdate val,
                                        PersistentValueUpdater2 updater) {
        // A partner already in the context wins over each entry key's partner; it is restored at
        // the end because the loop overwrites it.
        Optional<LegalEntityPartner> legalEntityPartner = context.getLegalEntityPartner();

        for (Map.Entry<ValueUpdateKey, Map<EnhancedValueKey, LongArray>> entry : val.entries()) {

            LegalEntityPartnerElement partnerElement = legalEntityPartner.orElseGet(
                    () -> entry.getKey().getLegalEntityPartner());

            boolean handlePartnerTree = context.containsAggregateType(StoringValueHandler.AggregateType.LEGAL_ENTITY_PARTNER);

            // while 'partner is an instance of LegalEntityPartner and context is not aggregated'
            // or 'partner is an instance of LegalEntityPartnerItem and context is aggregated'
            while ((!context.isAggregated() && partnerElement instanceof LegalEntityPartner) ||
                    (context.isAggregated() && partnerElement instanceof LegalEntityPartnerItem)) {

                // Only caching partners get a value stored, but non-caching ones still pass the
                // walk on to their parents.
                if (((LegalEntityPartner) partnerElement).isAccountValueCachingActivated()) {
                    context.setLegalEntityPartner(Optional.of((LegalEntityPartner) partnerElement));
                    DatabaseValueHandler.getInstance().storeAccountValueUpdate(context, entry.getKey(),
                            entry.getValue(), updater);
                }
                // Without the LEGAL_ENTITY_PARTNER aggregate type the walk stops after the first
                // element; otherwise it climbs until the parent is null or no longer meets the
                // loop condition.
                partnerElement = handlePartnerTree ? partnerElement.getParent() : null;
            }
        }

        context.setLegalEntityPartner(legalEntityPartner);
    }
}
