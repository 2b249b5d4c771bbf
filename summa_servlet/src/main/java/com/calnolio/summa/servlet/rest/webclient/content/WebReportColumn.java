package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.servlet.rest.webclient.container.CellValue;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import org.jetbrains.annotations.NotNull;

/**
 * a column which can only supply its {@link CellValue} if it gets {@linkplain RowDimensionProvider dimension
 * information} from the enclosing row
 *
 */
public interface WebReportColumn {
  /**
   * Must not return null. A column lacking the row dimensions it needs still has to supply some
   * cell value.
   */
  @NotNull
  CellValue getValue(@NotNull RowDimensionProvider dimensionProvider);
}
