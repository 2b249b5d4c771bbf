/*
 * Holds the values one dimension shows across the columns of a table, with a read-only view of the
 * same list. setValueFor replaces a column's value only when it differs from the stored one, and
 * then fires a property change on the editor model under the dimension's panel model key. Periods
 * are converted to month ranges before they are compared and stored. getCellFormat chooses between
 * the supplied format and a left-aligned traversable format.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.shared.SummaKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_util.Util;

final class DimensionColumn {

    private final SummaKeys.Constants.Dimension dimension;
    /**
     * Read-only view over objects, so it reflects later additions and replacements without
     * copying.
     */
    private final List<Object> objectsView;
    private final List<Object> objects;
    private final LNCellFormat cellFormat;
    private final LNCellFormat traversableFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
    private final DimObjectsViewerListEditorModel editorModel;

    DimensionColumn(SummaKeys.Constants.Dimension dimension, LNCellFormat cellFormat,
                    DimObjectsViewerListEditorModel editorModel) {
        super();
        this.dimension = dimension;
        this.objects = new ArrayList<>(2);
        this.cellFormat = cellFormat;
        this.editorModel = editorModel;
        this.objectsView = Collections.unmodifiableList(this.objects);
    }

    public List<Object> getUnmodifiableObjects() {
        return this.objectsView;
    }

    public void addObjectForDimension(Object dimensionObject) {
        this.objects.add(dimensionObject);
    }

    public Object getObjectAt(int column) {
        return this.objects.get(column);
    }

    public void setValueForAll(Object value) {
        // Each column goes through setValueFor, so one change event can fire per column whose
        // value changes.
        for (int i = 0; i < objects.size(); i++) {
            setValueFor(i, value);
        }
    }

    public void setValueFor(int column, Object value) {
        Object oldValue = this.objects.get(column);
        switch (this.dimension) {
            case ValueHolders:
            case ValuationLevels:
            case TimeLevels:
            case DisplayCurrencies:
            case TransactionCurrencies:
            case TransactionTypes:
            case LegalEntityPartner:
            case Consolidatables:
                // An equal value causes no replacement and no event.
                if (!Util.equals(oldValue, value)) {
                    // Removing and then inserting at the same index keeps every other column at
                    // its position.
                    this.objects.remove(column);
                    this.objects.add(column, value);
                    this.editorModel.firePropertyChanged(this.dimension.getPanelModelkey());
                }
                break;
            case Periods:
                // periods are compared and stored as month ranges
                Period oldP = (Period) oldValue;
                Period newP = (Period) value;
                // Two periods that cover the same months count as equal and fire nothing. The
                // stored value is the MonthRange, not the Period passed in.
                MonthRange oldMR = oldP.toMonthRange();
                MonthRange newMR = newP.toMonthRange();
                if (!oldMR.equals(newMR)) {
                    this.objects.remove(column);
                    this.objects.add(column, newMR);
                    this.editorModel.firePropertyChanged(this.dimension.getPanelModelkey());
                }
                break;
            default:
                // Any dimension not listed above is rejected instead of being stored silently.
                throw new IllegalStateException("unexpected dimension " + this.dimension);
        }
    }

    public int getColumnCount() {
        return this.objects.size();
    }

    public LNCellFormat getCellFormat(boolean ignoreTraversable) {
        // Periods always use the supplied format. Other dimensions get the traversable format
        // unless ignoreTraversable is set.
        if (ignoreTraversable || this.dimension == SummaKeys.Constants.Dimension.Periods) {
            return this.cellFormat;
        }
        return this.traversableFormat;
    }

    public SummaKeys.Constants.Dimension getDimension() {
        return this.dimension;
    }
}
