/*
 * Records a CounterBookingContainerType in a change event. The enum constant itself is the display
 * value, and its name() is persisted. The String constructor restores it through valueOf, so the
 * persisted text must match a constant name exactly.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class CounterBookingTypeParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Gegenbuchungstyp");
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    public Object getColumnKey() {
        return "counterBookingParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return counterBookingType;
    }

    @Override
    protected String getPersistentValue() {
        // Renaming an enum constant would stop values already persisted under the old name from
        // being restored by valueOf.
        return counterBookingType.name();
    }

    private final CounterBookingContainerType counterBookingType;

    /**
     * @param counterBookingType the type of counter booking that is identified
     *                           through this parameter
     */
    public CounterBookingTypeParameter(CounterBookingContainerType counterBookingType) {
        super(5028);
        this.counterBookingType = counterBookingType;
    }

    public CounterBookingTypeParameter(String value) {
        super(5028);
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null.
        this.counterBookingType = CounterBookingContainerType.valueOf(value);
    }
}
