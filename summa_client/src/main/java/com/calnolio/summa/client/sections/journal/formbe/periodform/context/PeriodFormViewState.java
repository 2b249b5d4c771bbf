/*
 * Holds the period form's month range and periodicity in a map that can be persisted and restored.
 * Instances act as values: the setters return a new state built from a copy of the map, and equals
 * and hashCode compare the map contents, so an old and a new state can be compared to detect a
 * change.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.context;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

public class PeriodFormViewState {

    public static final String MONTHRANGE = "monthrange";
    public static final String PERIODICITY = "periodicity";

    private final Map values;

    public PeriodFormViewState(final Map persistentData) {
        // Copies the given map, so later changes to it do not reach this state; a null map throws
        // NullPointerException.
        values = new HashMap(persistentData);
    }

    public PeriodFormViewState() {
        values = new HashMap();
    }

    public Map toPersistent() {
        return CollectionUtil.unmodifiableMap(values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PeriodFormViewState that = (PeriodFormViewState) o;

        return values != null ? values.equals(that.values) : that.values == null;
    }

    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }

    public PeriodFormViewState setMonthRange(MonthRange monthrange) {
        Map clone = new HashMap(values);
        clone.put(MONTHRANGE, monthrange);
        return new PeriodFormViewState(clone);
    }

    public MonthRange getMonthRange() {
        // Null until a month range has been set.
        return (MonthRange) values.get(MONTHRANGE);
    }

    public PeriodFormViewState setPeriodicity(Periodicity periodicity) {
        Map clone = new HashMap(values);
        clone.put(PERIODICITY, periodicity);
        return new PeriodFormViewState(clone);
    }

    public Periodicity getPeriodicity() {
        return (Periodicity) values.get(PERIODICITY);
    }
}
