/*
 * Picks the reader through ValueHandlers by the key's financial value holder and reads from the
 * storage fixed at construction, at the requested revision. The result is converted to its
 * immutable form before it is returned.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;

import ln.imdb.Revision;
import ln.imdb.caching.FixedEntrySizeComputable;

/**
 * Computes the immutable technical value array for a value key at a given revision.
 */
public class TechnicalValueArrayComputable extends FixedEntrySizeComputable<MutableValueKey, TechnicalValueArray> {

    private final LNValueStorage valueStorage;

    public TechnicalValueArrayComputable(LNValueStorage valueStorage) {
        super(100L);
        this.valueStorage = valueStorage;
    }

    @Override
    public TechnicalValueArray compute(MutableValueKey key, Revision revision) {
        return ValueHandlers.getHandler(key.getFinancialValueHolder()).getValue(key, valueStorage, revision)
                .getImmutableTechnicalValueArray();
    }
}
