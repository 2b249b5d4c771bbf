package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Monthrange parameter specifying a time period ranging from one month to another.<br>
 * Monthranges with only one month can be interpreted as a monthstamp.
 */
public final class MonthRangeParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Zeitraum");
    }

    @Override
    public Object getColumnKey() {
        // Shares this key with LegacyMonthRangeParameter, so both kinds of range land in the same
        // column.
        return "monthRangeParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return monthRange;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    protected String getPersistentValue() {
        return monthRange.makePersistent();
    }

    /**
     * the month range identified through this parameter
     */
    private final MonthRange monthRange;

    /**
     * @param monthRange the monthrange being identified through this parameter
     */
    public MonthRangeParameter(MonthRange monthRange) {
        super(5021);
        this.monthRange = monthRange;
    }

    public MonthRangeParameter(final String persistentValue) {
        super(5021);
        // Whatever period the stored text describes is converted to a month range. This relies on
        // makePersistent output being accepted by PeriodFactory.createPeriod.
        this.monthRange = PeriodFactory.createPeriod(persistentValue).toMonthRange();
    }
}
