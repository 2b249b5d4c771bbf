/*
 * Resolves and stores column widths for business event sheets. Columns registered with a
 * ColumnType read and write their width through the view config entry under viewConfigKey, so all
 * columns of one type share a width. Unregistered columns keep their own width in a local map and
 * fall back to 100 until one is set. Registering a type as fixed makes setColumnWidth refuse
 * changes for every column of that type. The two weight hooks return 0 and are left for subclasses
 * to override.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.summa.client.viewconfig.BusinessEventColumnWidths;
import com.calnolio.summa.client.viewconfig.BusinessEventColumnWidths.ColumnType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractBusinessEventColumnWidthController {

    private static final int DEFAULT_COLUMN_WIDTH = 100;
    private final ClarkAppFrameViewConfig viewConfig;
    private final Map<Object, ColumnType> typeByObject = new HashMap<Object, ColumnType>();
    /**
     * Types only ever get added here, so once a type is registered as fixed, later non-fixed
     * registrations of that type do not unfix it.
     */
    private final Set<ColumnType> fixedColumnTypes = new HashSet<ColumnType>();
    private final Map<Object, Integer> widthByObject = new HashMap<Object, Integer>();
    private final String viewConfigKey;

    public AbstractBusinessEventColumnWidthController(final ClarkAppFrameViewConfig viewConfig, String viewConfigKey) {
        this.viewConfig = viewConfig;
        this.viewConfigKey = viewConfigKey;
    }

    public final void registerColumnType(final Object object, final ColumnType type) {
        registerColumnType(object, type, false);
    }

    public final void registerColumnType(final Object object, final ColumnType type, final boolean fixed) {
        // Registering the same object again replaces its type.
        typeByObject.put(object, type);
        if (fixed) {
            addFixedColumnType(type);
        }
    }

    private void addFixedColumnType(final ColumnType type) {
        fixedColumnTypes.add(type);
    }

    public final int getColumnWidth(final Object object) {
        final ColumnType type = getColumnType(object);
        if (type == null) {
            // A width stored here before the object was registered is ignored once it has a type.
            final Integer integer = widthByObject.get(object);
            if (integer != null) {
                return integer.intValue();
            }

            return DEFAULT_COLUMN_WIDTH;
        }
        return viewConfig.getViewConfigColumnWidths(viewConfigKey).getColumnWidth(type);
    }

    public final boolean setColumnWidth(final Object object, final int width) {
        final ColumnType type = getColumnType(object);
        if (type == null) {
            // Unregistered objects accept any width and always report a change.
            widthByObject.put(object, width);
            return true;
        }
        if (fixedColumnTypes.contains(type)) {
            return false;
        }
        final BusinessEventColumnWidths viewConfigColumnWidths = viewConfig.getViewConfigColumnWidths(viewConfigKey);
        // The updated widths are written back under the same key before comparing.
        final BusinessEventColumnWidths widths = viewConfigColumnWidths.setColumnWidth(type, width);
        viewConfig.setViewConfigColumnWidths(viewConfigKey, widths);
        // The result compares the widths read before the update with those stored now, so it
        // reports whether equals sees a difference.
        return !viewConfigColumnWidths.equals(viewConfig.getViewConfigColumnWidths(viewConfigKey));
    }

    /** The share of free width the sheet column takes; 0 (the default) keeps its width. */
    protected double getColumnAdjustingWeight(final com.calnolio.lisa.widgets.sheet.Column column) {
        return 0;
    }

    /** The share of free width the row label column takes; 0 (the default) keeps its width. */
    protected double getRowLabelAdjustingWeight(final com.calnolio.lisa.widgets.sheet.RowLabels rowLabels) {
        return 0;
    }

    private ColumnType getColumnType(final Object object) {
        return typeByObject.get(object);
    }

}
