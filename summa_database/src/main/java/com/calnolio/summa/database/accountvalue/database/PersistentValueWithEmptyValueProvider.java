/*
 * Stands for a persistent value that never carries per-source data. Every lookup reports nothing,
 * every count is zero, and addValueSource discards what it is given. Because no persistent field
 * is added, the superclass's field layout and accessors apply unchanged.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.Nullable;

public class PersistentValueWithEmptyValueProvider extends PersistentValue implements DefaultObjectGraphMember {

    // this class has no persistent fields of its own
    private static int OWN_FIELD_COUNT = 0;

    PersistentValueWithEmptyValueProvider(ValueHolder valueHolder, FinancialValueHolder financialValueHolder, TimeLevel timeLevel, ValuationLevel valuationLevel, DisplayCurrency amountDisplayCurrency, LegalEntityPartner counterpartLegalEntity, TransactionCurrency amountOriginalCurrency, TransactionType transactionType) {
        super(valueHolder, financialValueHolder, timeLevel, valuationLevel, amountDisplayCurrency, counterpartLegalEntity, amountOriginalCurrency, transactionType);
    }

    @Override
    EnhancedPersistentValue findEnhancedValue(byte valueSourceID) {
        // Returns null for every ID, consistent with containsValueSourceID returning false.
        return null;
    }

    /**
     * Additional data and leg deltas are dropped, so isOwnValuesEmpty stays true and getValueCount
     * stays 0 however often this is called.
     */
    @Override
    void addValueSource(ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalDataMap, LongArray legDeltas, boolean isCreation) {
        // (nop)
    }

    @Override
    boolean containsValueSourceID(byte valueSourceID) {
        return false;
    }

    @Override
    boolean isOwnValuesEmpty() {
        return true;
    }

    @Override
    Set<Map.Entry<Byte, EnhancedPersistentValue>> getEnhancedValueEntries() {
        // An empty set means callers that iterate over entries do nothing.
        return Collections.emptySet();
    }

    @Override
    int getValueCount() {
        return 0;
    }

    @Override
    String getAdditionalDescription() {
        // Adds no text, whereas the map-backed variant appends an enhanced values line.
        return "";
    }

    /**
     * With no fields of its own to fill, both element constructors simply pass the element to the
     * superclass.
     */
    public PersistentValueWithEmptyValueProvider(LogConstructorElement element) {
        super(element);
    }

    public PersistentValueWithEmptyValueProvider(InstanceConstructorElement element) {
        super(element);
    }
}
