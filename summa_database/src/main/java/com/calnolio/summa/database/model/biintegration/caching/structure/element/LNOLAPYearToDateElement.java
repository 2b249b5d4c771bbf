package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;

import ln.base_data.other.Symbol;

/**
 * Represents a year-to-date element.<br>
 * Used to represent a yeartodate model in the business intelligence cube.
 * Needs a yeartodate model object in an active workspace.
 */
public class LNOLAPYearToDateElement extends LNOLAPNoChildrenIdentifiableElement {

    /**
     * The Constructor.
     */
    public LNOLAPYearToDateElement(final LNOLAPHierarchy hierarchy, final YearToDateValue ytd, final String elementPath) {
        // Year-to-date elements never have children.
        super(hierarchy, ytd.getObjectID(), elementPath);
    }

    @Override
    public String getIconID() {
        // All year-to-date elements share one icon and one row format.
        return Integer.toString(Symbol.BII_APPLICATION.getIconID());
    }

    @Override
    public String getRowFormatID() {
        return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
    }

    @Override
    public String getType() {
        // The type follows the model value's flag, so it is read fresh on every call.
        YearToDateValue value = (YearToDateValue) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
        return value.isYearToDate() ? "YTD_YES" : "YTD_NO";
    }
}
