/*
 * Holds a report's columns and column headers together with its master and optional compare
 * dimensions. It produces one row's cells by asking every column, in list order, for its value.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.servlet.rest.webclient.container.CellValue;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebReportContentProvider {
  @NotNull
  private final List<@NotNull WebReportColumn> columns;
  @NotNull
  private final List<@NotNull ColumnHeader> columnHeaders;
  @NotNull
  private final Dimensions masterDimensions;
  @Nullable
  private final Dimensions compareDimensions;

  /**
   * Keeps references to the given lists without copying them, so later changes to those lists show
   * here.
   */
  public WebReportContentProvider(@NotNull List<@NotNull WebReportColumn> viewColumns,
      @NotNull List<@NotNull ColumnHeader> viewColumnHeaders, @NotNull Dimensions masterDimensions,
      @Nullable Dimensions compareDimensions) {
    columns = viewColumns;
    columnHeaders = viewColumnHeaders;
    this.masterDimensions = masterDimensions;
    this.compareDimensions = compareDimensions;
  }

  @NotNull
  public List<CellValue> getColumnValues(@NotNull RowDimensionProvider dimensionProvider) {
    // Yields one cell per column, in column order, and an empty list when there are no columns.
    // Every column draws its dimensions from the same row provider.
    return columns.stream().map(column -> column.getValue(dimensionProvider)).collect(Collectors.toList());
  }

  @NotNull
  public List<@NotNull ColumnHeader> getColumnHeaders() {
    return columnHeaders;
  }

  @NotNull
  public Dimensions getMasterDimensions() {
    return masterDimensions;
  }

  @Nullable
  public Dimensions getCompareDimensions() {
    return compareDimensions;
  }
}
