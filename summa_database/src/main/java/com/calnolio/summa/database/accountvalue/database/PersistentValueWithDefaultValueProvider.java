/*
 * Keeps per-source data for one persistent value in a lazily created persistent map, keyed by each
 * value source's byte ID and holding an EnhancedPersistentValue per source. Every read and write
 * of that map goes through the current Transaction's change manager at absolute field index 10,
 * because the superclass occupies persistent fields 0..9. addValueSource creates the map and the
 * entry on demand, applies the deltas, and drops entries that end up empty. Each query treats a
 * missing map as empty. The _ln_ methods expose the raw field by absolute index and hand lower
 * indexes to the superclass.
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

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

public class PersistentValueWithDefaultValueProvider extends PersistentValue implements DefaultObjectGraphMember {

    /**
     * Raw storage for absolute field 10. The methods above reach it through readField and
     * writeField, and only the _ln_ accessors touch it directly.
     */
    private PersistentMap<Byte, EnhancedPersistentValue> enhancedValues;

    // index of enhancedValues among this class's own persistent fields
    private static int ENHANCED_VALUES_INDEX = 0;
    private static int OWN_FIELD_COUNT = 1;

    PersistentValueWithDefaultValueProvider(ValueHolder valueHolder, FinancialValueHolder financialValueHolder, TimeLevel timeLevel, ValuationLevel valuationLevel, DisplayCurrency amountDisplayCurrency, LegalEntityPartner counterpartLegalEntity, TransactionCurrency amountOriginalCurrency, TransactionType transactionType) {
        super(valueHolder, financialValueHolder, timeLevel, valuationLevel, amountDisplayCurrency, counterpartLegalEntity, amountOriginalCurrency, transactionType);
    }

    @Override
    EnhancedPersistentValue findEnhancedValue(byte valueSourceID) {
        Transaction transaction = Transaction.current();
        // The map stays null until the first addValueSource call, so a lookup before then yields
        // null rather than failing.
        return getEnhancedValues(transaction) != null ? getEnhancedValues(transaction).get(valueSourceID) : null;
    }

    @Override
    void addValueSource(ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalDataMap, LongArray legDeltas, boolean isCreation) {
        Transaction transaction = Transaction.current();
        // The map must exist before computeIfAbsent can be called on it.
        ensureEnhancedValues();
        // The byte ID is the key, so sources with equal IDs share and update a single entry.
        EnhancedPersistentValue enhancedPersistentValue = getEnhancedValues(transaction).computeIfAbsent(valueSource.getByteID(), key -> valueSource.createEnhancedPersistentValue());
        enhancedPersistentValue.applyArrayToMap(additionalDataMap, legDeltas, isCreation);
        // Deltas can cancel an entry out, for example adding 5 and later -5 on a leg. Removing
        // such an entry keeps getValueCount and isOwnValuesEmpty counting only sources that still
        // hold data, though the map itself is kept even when it is empty.
        if (enhancedPersistentValue.isEmpty()) {
            getEnhancedValues(transaction).remove(valueSource.getByteID());
        }
    }

    @Override
    boolean containsValueSourceID(byte valueSourceID) {
        Transaction transaction = Transaction.current();
        return getEnhancedValues(transaction) != null && getEnhancedValues(transaction).containsKey(valueSourceID);
    }

    @Override
    boolean isOwnValuesEmpty() {
        Transaction transaction = Transaction.current();
        // A map that was never created and one emptied by removals both count as empty.
        return getEnhancedValues(transaction) == null || getEnhancedValues(transaction).isEmpty();
    }

    @Override
    Set<Map.Entry<Byte, EnhancedPersistentValue>> getEnhancedValueEntries() {
        Transaction transaction = Transaction.current();
        return getEnhancedValues(transaction) != null ? getEnhancedValues(transaction).entrySet() : Collections.emptySet();
    }

    @Override
    int getValueCount() {
        Transaction transaction = Transaction.current();
        return getEnhancedValues(transaction) != null ? getEnhancedValues(transaction).size() : 0;
    }

    @Override
    String getAdditionalDescription() {
        Transaction transaction = Transaction.current();
        // With no map yet, the description shows "[]", the same text as an existing empty map.
        return  "\nenhanced values: " + (getEnhancedValues(transaction) != null ? getEnhancedValues(transaction).toString() : "[]");
    }

    private void ensureEnhancedValues() {
        Transaction transaction = Transaction.current();
        if (getEnhancedValues(transaction) == null) {
            // The new map is recorded through the change manager in the current transaction, not
            // by assigning the field.
            setEnhancedValues(new PersistentHashMap<>(), transaction);
        }
    }

    @SuppressWarnings("unchecked")
    private PersistentMap<Byte, EnhancedPersistentValue> getEnhancedValues(Transaction transaction) {
        // The field is stored as Object, so the type is restored by an unchecked cast.
        return (PersistentMap<Byte, EnhancedPersistentValue>) readField(ENHANCED_VALUES_INDEX, transaction);
    }

    private void setEnhancedValues(PersistentMap<Byte, EnhancedPersistentValue> enhancedValues, Transaction transaction) {
        writeField(enhancedValues, ENHANCED_VALUES_INDEX, transaction);
    }

    // the superclass owns the persistent fields 0..9, this class's fields follow
    @Override
    public Object _ln_getFieldValue(int i) {
        // Example: i = 12 goes to the superclass, i = 10 maps to case 0 and returns
        // enhancedValues, and i = 11 falls through to the exception.
        if (i < 10) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 10) {
            case 0:
                return enhancedValues;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int i, Object o) {
        if (i < 10) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 10) {
            case 0:
                enhancedValues = (PersistentMap<Byte, EnhancedPersistentValue>) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // This is 10 superclass fields plus this class's single field.
        return 11;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 10) {
            return super._ln_getFieldName(i);
        }
        switch (i - 10) {
            case 0:
                return "enhancedValues";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 10) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 10) {
            case 0:
                // enhancedValues is held in normal field storage, not in swap data.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField(int index, Transaction transaction) {
        // This turns a local index into an absolute one, for example ENHANCED_VALUES_INDEX 0
        // becomes field 10.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 10, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 10, value, transaction);
    }

    /**
     * Swap data is addressed by the local index plus the field count reported by the superclass,
     * and it is read from the transaction directly rather than through the change manager.
     */
    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public PersistentValueWithDefaultValueProvider(LogConstructorElement element) {
        super(element);
    }

    public PersistentValueWithDefaultValueProvider(InstanceConstructorElement element) {
        super(element);
    }

}
