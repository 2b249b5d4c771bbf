/*
 * Abstract persistent base for enhanced values held in the in-memory database. Subclasses supply
 * the core operations: reading one value per data map and index, passing stored values to a
 * ValueUpdate callback, merging a LongArray into the values of a data map, streaming simple
 * values, and resizing. The package methods here are thin delegates onto those abstract
 * operations.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.stream.Stream;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.Nullable;

@Persistent
public abstract class EnhancedPersistentValue extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * A null data map is allowed here and selects the values that have no additional source data.
     */
    public abstract long getValueFor(@Nullable AdditionalValueSourceDataMap dataMap, int index);

    abstract void applyOperation(AbstractPersistentValue.ValueUpdate valueUpdate, TransactionType kzAnteil, DisplayCurrency currency, LegalEntityPartnerItem partner, ValueSource valueSource, @Nullable AdditionalValueSourceDataMap dataMap);

    void applyArray(LongArray longArray, boolean isDelta) {
        // Always merges into the values with no data map, which is why null is passed.
        applyArrayToMap(null, longArray, isDelta);
    }

    abstract void applyArrayToMap(@Nullable AdditionalValueSourceDataMap dataMap, LongArray longArray, boolean isDelta);

    abstract Stream<SimpleEnhancedPersistentValue> streamSimpleValues();
    abstract Stream<SimpleEnhancedPersistentValue> streamSimpleValuesFor(AdditionalValueSourceDataMap dataMap);
    abstract boolean needsAdditionalData();
    abstract void setLength(int newLength);

    /** Applies the update to the values stored for the data map (see applyOperation). */
    void applyUpdate(AbstractPersistentValue.ValueUpdate valueUpdate, TransactionType transactionType, DisplayCurrency currency, LegalEntityPartnerItem partner, ValueSource valueSource, @Nullable AdditionalValueSourceDataMap dataMap) {
        applyOperation(valueUpdate, transactionType, currency, partner, valueSource, dataMap);
    }

    /** Moves the values by the offset; setLength shifts the start by the given amount. */
    void shiftValues(int offset) {
        // Passes the offset straight through as setLength's newLength argument.
        setLength(offset);
    }

    /** Whether no values are left (the state needsAdditionalData reports). */
    boolean isEmpty() {
        return needsAdditionalData();
    }

    /**
     * Returns isEmpty, which itself returns needsAdditionalData, so all three methods report the
     * same flag.
     */
    boolean hasNoValues() {
        return isEmpty();
    }

    public abstract int getMaxLength();
    private static int counter = 0;
    public EnhancedPersistentValue() { }

    /**
     * Both constructors only hand their input element on to DefaultPersistentObject and set no
     * state of their own.
     */
    public EnhancedPersistentValue(LogConstructorElement inputStream) {
        super(inputStream);
    }

    public EnhancedPersistentValue(InstanceConstructorElement inputStream) {
        super(inputStream);
    }

}
