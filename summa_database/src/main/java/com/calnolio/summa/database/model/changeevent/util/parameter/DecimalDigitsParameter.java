package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Decimal digit parameter specifying the number of decimal digits.
 */
public final class DecimalDigitsParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Nachkommastellen");
    }

    @Override
    public Object getColumnKey() {
        return "decimalDigitsParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return decimalDigits;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    /**
     * Plain decimal text, e.g. 2 becomes "2", which the String constructor parses back.
     */
    @Override
    protected String getPersistentValue() {
        return Integer.toString(decimalDigits);
    }

    /**
     * the number of decimal digits identified through this parameter
     */
    private final int decimalDigits;

    /**
     * @param decimalDigits the number of decimal digits
     */
    public DecimalDigitsParameter(final int decimalDigits) {
        super(5003);
        this.decimalDigits = decimalDigits;
    }

    /**
     * Integer.parseInt rejects anything but an integer in int range, such as "2.0" or "abc", with
     * NumberFormatException.
     */
    public DecimalDigitsParameter(String value) {
        super(5003);
        this.decimalDigits = Integer.parseInt(value);
    }
}
