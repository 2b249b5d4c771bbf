package com.calnolio.summa.servlet.rest.webclient.container;

/**
 * Value type of a column; ColumnHeader starts with string.
 */
public enum ColumnType {
    
    number,
    percentage,
    
    /*
     * This is the default type for columns, used for columns that contain strings.
     */
    string
}
