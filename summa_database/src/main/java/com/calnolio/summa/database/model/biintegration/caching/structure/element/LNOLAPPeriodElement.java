/*
 * Represents a calendar month, quarter or year as a node in an OLAP time hierarchy. Its identity
 * is a string built from the period, such as M_ followed by the year and a two-digit month, while
 * the numeric object ID is fixed at -1 for every instance. It keeps two periods: one sets the
 * node's place and ID, and the other is handed out as the key for value lookups. A node links to
 * its period parent at construction. It ignores model events and reports the same placeholder for
 * every attribute.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;

import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObject;

import org.jetbrains.annotations.Nullable;

public class LNOLAPPeriodElement extends LNOLAPElement {

    /**
     * Sets the node's ID and type; only month, quarter and year periodicities are accepted.
     */
    private final Period period;

    /**
     * Returned by getPeriodForValueKey for value lookups; it can differ from period.
     */
    private final Period valuePeriod;

    private final W_ObservableList<LNOLAPElement> children;

    private final ObservableObject<LNOLAPPeriodElement> parent;

    public LNOLAPPeriodElement(LNOLAPHierarchy hierarchy, Period period, Period valuePeriod, @Nullable LNOLAPPeriodElement parent, String label) {
        // The ID is derived before any field is set, so a period with an unsupported periodicity
        // aborts construction with IllegalStateException.
        super(hierarchy, LNOLAPPeriodElement.getObjectIDForPeriod(period), label);
        this.period = period;
        this.valuePeriod = valuePeriod;
        this.children = W_ObservableList.of();
        this.parent = new SimpleObject<>(parent);
        if (parent != null) {
            parent.addChild(this);
        }
    }

    @Override
    public String getIconID() {
        return "#NOT_DEFINED#";
    }

    public static String getObjectIDForPeriod(Period period) {
        // periodicity types: 2 = month, 3 = quarter, 6 = year
        switch (period.getPeriodicity().getType()) {
            case 6:
                return LNOLAPPeriodElement.yearObjectID(period);
            case 3:
                return LNOLAPPeriodElement.quarterObjectID(period);
            case 2:
                return LNOLAPPeriodElement.monthObjectID(period);
            default:
                throw new IllegalStateException("snh: invalid periodicity!");
        }
    }

    @Override
    public String getRowFormatID() {
        return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
    }

    @Override
    public String getObjectIDAttribute() {
        return LNOLAPPeriodElement.getObjectIDForPeriod(this.period);
    }

    @Override
    public long getObjectID() {
        // All period elements share this value; getObjectIDAttribute is what tells them apart.
        return -1L;
    }

    public Period getPeriodForValueKey() {
        return this.valuePeriod;
    }

    @Override
    public String getType() {
        switch (this.period.getPeriodicity().getType()) {
            case 6:
                return "Year";
            case 3:
                return "Quarter";
            case 2:
                return "Month";
            default:
                throw new IllegalStateException("snh: invalid periodicity!");
        }
    }

    @Override
    public ObservableObject<LNOLAPPeriodElement> propParent() {
        return this.parent;
    }

    @Override
    public W_ObservableList<LNOLAPElement> propChildren() {
        return this.children;
    }

    public void addChild(LNOLAPPeriodElement child) {
        this.children.inject(child);
    }

    @Override
    public boolean modelChanged(ModelEvent event) {
        return false;
    }

    @Override
    protected String doGetAttribute(String key) {
        return "#NOT_DEFINED#";
    }

    //--------------------------------------------------------------------------
    // object IDs
    //--------------------------------------------------------------------------

    private static String monthObjectID(Period period) {
        StringBuilder sb = new StringBuilder();
        int monthOfYear = period.getFirstMonth().getMonthOfYear();
        // Months below 10 get a leading zero, so month 3 of year Y gives M_Y03 and month 11 gives
        // M_Y11.
        sb.append((monthOfYear < 10 ? "0" : "")).append(monthOfYear);
        return "M_" + period.getFirstMonth().getYear() + sb.toString();
    }

    private static String quarterObjectID(Period period) {
        Month month = period.getFirstMonth();

        // Folds the month number into the range 1 to 12 before dividing; month 8 gives (8 + 2) / 3
        // = 3, so a quarter starting then in year Y yields Q_Y3.
        int monthInYear = ((month.getMonthOfYear() - 1) % 12) + 1;
        int quarter = (monthInYear + 2) / 3;
        return "Q_" + month.getYear() + quarter;
    }

    private static String yearObjectID(Period period) {
        // Uses only the year of the period's first month.
        return "Y_" + period.getFirstMonth().getYear();
    }

}
