/*
 * Mutable web report summary: id, name, access, the dimensions selectable in two rows, and a value
 * column count.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import java.util.List;

public class WebReport {
    public long id;
    public String name;
    public AccessType access;
    public List<WebReportDimension> firstRowSelectableDimensions;
    public List<WebReportDimension> secondRowSelectableDimensions;
    public int valueColumns;
}
