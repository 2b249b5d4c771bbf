package com.calnolio.summa.servlet.rest.webclient.container;

/**
 * How a column is set apart from the next one.
 */
public enum ColumnSeparator {
    none,
    // line on the right side, used to distinguish difference column from others
    half,
    // separate from other columns (i.e. different box), full line on the right side or space between columns
    full
}
