/*
 * Singleton reader that forwards every read unchanged to the valuation level handler's shared
 * instance, so time-level keys get the same delta filtering and group summation.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;

import ln.imdb.Revision;

/**
 * Delegates value reading to {@link ValuationLevelValueHandler}.
 */
public class TimeLevelValueHandler implements ValueReader {
    private static final TimeLevelValueHandler INSTANCE = new TimeLevelValueHandler();

    public static ValueReader getTimeLevelHandler() {
        return INSTANCE;
    }

    @Override
    public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision) {
        return ValuationLevelValueHandler.getInstance().getValue(key, storage, revision);
    }
}
