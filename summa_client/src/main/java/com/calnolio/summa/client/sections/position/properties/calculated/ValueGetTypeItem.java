/*
 * Immutable wrapper around a byte value-get code that gives the code a localized display text and
 * value-based equality, so items built separately for the same code compare equal.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public final class ValueGetTypeItem {

    private final byte valueGetType;

    public ValueGetTypeItem(byte valueGetType) {
        this.valueGetType = valueGetType;
    }

    @Override
    public String toString() {
        // The text is produced from a Data supplier inside
        // DisplayDataFormatContextManager.toDisplayString. The code -1 gives UIText.NIL, and any
        // code other than -1, 21, 23, 25 or 99 throws IllegalStateException when the item is
        // displayed.
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) () -> {
            switch (valueGetType) {
                case -1:
                    return (Data) UIText.NIL;
                case 21:
                    return (Data) UIText.DE("Saldo per Anfang der Periode");
                case 99:
                    return (Data) UIText.DE("gemäß Schaltfläche 'Verkehrszahlen anzeigen'");
                case 25:
                    return (Data) UIText.DE("Saldo per Ende der Periode");
                case 23:
                    return (Data) UIText.DE("Verkehrszahl der Periode");
            }
            throw new IllegalStateException("Unknown valueGetType: " + valueGetType);
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueGetTypeItem)) {
            return false;
        } else {
            ValueGetTypeItem other = (ValueGetTypeItem) o;
            return this.valueGetType == other.valueGetType;
        }
    }

    @Override
    public int hashCode() {
        // Returns the code widened to int, so equal items always share a hash code; for example,
        // code 21 hashes to 21 and -1 hashes to -1.
        return this.valueGetType;
    }

    byte getValueGetType() {
        return this.valueGetType;
    }
}
