package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

/**
 * Pairs a column type with the index of the column it relates to. The one-argument constructor
 * stores -1, meaning not mapped.
 */
public final class ColumnTypeWrapper
{
    /**
     * The columnType of this wrapper. Either this defines a credit/debit column, a column with a a currency value or
     * something else
     */
    private final ColumnType columnType;
    /**
     * Maps this wrapper to another column (e.g. the credit/debit column maps to the corresponding value column). If
     * this wrapper is not mapped to another columns, this field is negative
     */
    private final int mappedColumn;

    public ColumnTypeWrapper(ColumnType columnType, int mappedColumn)
    {
        this.columnType = columnType;
        this.mappedColumn = mappedColumn;
    }

    public ColumnTypeWrapper(ColumnType columnType)
    {
        this(columnType, -1);
    }

    public ColumnType getColumnType()
    {
        return columnType;
    }

    public int getMappedColumn()
    {
        return mappedColumn;
    }

    public enum ColumnType
    {
        OTHERS, VALUE, CREDIT_DEBIT
    }
}
