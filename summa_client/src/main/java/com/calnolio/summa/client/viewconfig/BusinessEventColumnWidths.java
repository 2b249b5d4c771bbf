package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Value class holding the column widths of the business event view.
 */
public class BusinessEventColumnWidths implements Cloneable {

    /**
     * The first number is the code used as the key in widths, and the second is the default width
     * in pixels. Codes must be distinct, since widths is keyed by code alone.
     */
    public static final ColumnType ACCOUNT_COLUMN_WIDTH = new ColumnType(101, 250);
    public static final ColumnType PROFIT_CENTER_COLUMN_WIDTH = new ColumnType(102, 150);
    public static final ColumnType TRANSACTION_TYPE_COLUMN_WIDTH = new ColumnType(104, 90);
    public static final ColumnType HISTORICAL_RATE_COLUMN_WIDTH = new ColumnType(105, 150);
    public static final ColumnType BOOKING_TEXT_COLUMN_WIDTH = new ColumnType(106, 150);
    public static final ColumnType DELIMITER_COLUMN_WIDTH = new ColumnType(107, 10);
    public static final ColumnType VALUE_COLUMN_WIDTH = new ColumnType(108, 90);
    public static final ColumnType VALUATION_LEVEL_COLUMN_WIDTH = new ColumnType(109, 250);
    public static final ColumnType DIFF_REL_COLUMN_WIDTH = new ColumnType(110, 80);
    public static final ColumnType DIFF_ABS_COLUMN_WIDTH = new ColumnType(111, 80);
    public static final ColumnType LEGAL_ENTITY_COLUMN_WIDTH = new ColumnType(112, 90);

    private final Map<Integer, Integer> widths;

    /**
     * Constructor. All columns use their default widths.
     */
    public BusinessEventColumnWidths() {
        // An empty map means every column reports its default width.
        widths = new HashMap<Integer, Integer>();
    }


    /**
     * Constructor.
     * @param persistent The column widths. Omitted columns will be filled with default values.
     */
    public BusinessEventColumnWidths(Map<Integer, Integer> persistent) {
        // The map is keyed by ColumnType code and is copied, so the caller's map is not shared.
        widths = new HashMap<Integer, Integer>(persistent);
    }

    /**
     * Use this method to store a column width. Returns a NEW(!) instance.
     *
     * @param column The column to set.
     * @param width The column width in pixels.
     */
    public BusinessEventColumnWidths setColumnWidth(ColumnType column, int width) {
        // A new instance is always returned, even for an unchanged width. For example, setting
        // ACCOUNT_COLUMN_WIDTH to 300 yields a copy holding {101=300}, while this instance still
        // reports 250.
        Map<Integer, Integer> updated = new HashMap<Integer, Integer>(widths);
        updated.put(column.code, width);
        return new BusinessEventColumnWidths(updated);
    }

    /**
     * Use this method to get a column width.
     * @param column The column to get the width for.
     * @return The preferred column width in pixels.
     */
    public int getColumnWidth(ColumnType column) {
        // A stored width wins. Otherwise the column default applies; for example,
        // VALUE_COLUMN_WIDTH gives 90 while code 108 is absent.
        if (widths.containsKey(column.code))  {
            return widths.get(column.code);
        } else {
            return column.getWidth();
        }
    }

    /**
     * Only widths that were set are included; defaults are never stored.
     */
    public Map toPersistent() {
        return CollectionUtil.unmodifiableMap(widths);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BusinessEventColumnWidths that = (BusinessEventColumnWidths) o;

        // Only stored widths are compared. {101=250} is not equal to an empty map, although both
        // report 250 for the account column.
        if (widths != null ? !widths.equals(that.widths) : that.widths != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return widths != null ? widths.hashCode() : 0;
    }

    public static class ColumnType {

        private final Integer code;
        private final Integer width;

        /**
         * The constructor is private, so the constants above are the only column types.
         */
        private ColumnType(int code, int width) {
            this.code = code;
            this.width = width;
        }


        private Integer getWidth() {
            return width;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ColumnType that = (ColumnType) o;

            if (width != null ? !width.equals(that.width) : that.width != null)
                return false;
            if (code != null ? !code.equals(that.code) : that.code != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = code != null ? code.hashCode() : 0;
            result = 31 * result + (width != null ? width.hashCode() : 0);
            return result;
        }
    }
}
