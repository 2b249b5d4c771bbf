package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.time.MonthRange;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Special monthrange parameter that identifies a monthrange that was saved using an older version of summa
 */
public class LegacyMonthRangeParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Zeitraum");
    }

    /**
     * Same column key and header as MonthRangeParameter, so legacy and current ranges appear in
     * one column.
     */
    @Override
    public Object getColumnKey() {
        return "monthRangeParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return legacyRange;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    /**
     * The persisted text is never parsed. It is returned as stored and shown as is.
     */
    @Override
    protected String getPersistentValue() {
        return legacyRange;
    }

    /**
     * the legacy range as persisted, identified through this parameter
     */
    private final String legacyRange;

    /**
     * @param monthRange not in use - configuration will not work with this range
     */
    public LegacyMonthRangeParameter(MonthRange monthRange) {
        super(5007);
        // Always throws, so instances come only from the String constructor.
        throw new UnsupportedOperationException();
    }

    public LegacyMonthRangeParameter(String legacyRange) {
        super(5007);
        this.legacyRange = legacyRange;
    }
}
