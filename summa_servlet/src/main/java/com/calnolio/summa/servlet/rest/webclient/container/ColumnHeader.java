/*
 * Mutable header of one web report column. Headers nest through children. The type starts as
 * string until a caller sets number or percentage, and dimensions and displayMode may stay null.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.calnolio.summa.servlet.rest.webclient.content.DisplayMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ColumnHeader {
    public String name;
    public boolean is_difference;
    public ColumnSeparator separator;
    public ColumnType type = ColumnType.string;
    public List<ColumnHeader> children;
    public boolean showInCharts;
    @Nullable
    public Dimensions dimensions;
    @Nullable
    public DisplayMode displayMode;
}
