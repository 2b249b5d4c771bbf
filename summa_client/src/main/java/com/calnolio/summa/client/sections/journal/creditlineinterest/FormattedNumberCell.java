/*
 * Wraps a FormattedNumber as a read-only table cell that is also a Number, passing every numeric
 * conversion to the wrapped value. It never offers a hyperlink, tooltip or reference, and its
 * validity is fixed at construction.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A cell that contains a FormattedNumber value
 */
final class FormattedNumberCell extends Number implements ValueCell {

    private final FormattedNumber value;
    private final boolean valid;

    FormattedNumberCell(FormattedNumber value, boolean valid) {
        this.value = value;
        this.valid = valid;
    }

    @Override
    public FormattedNumber getValue() {
        return value;
    }

    @Override
    public boolean isHyperLink() {
        return false;
    }

    @Override
    @NotNull
    public Data getToolTipText() {
        return Text.NIL;
    }

    @Override
    public String getReference() {
        return null;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isEmpty() {
        // A cell is empty when the wrapped number's long value is zero; its double value is not
        // consulted.
        return this.longValue() == 0;
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }
}
