package com.calnolio.summa.client.widgets.accounteditor;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * When set on an entry, replaces that row's default category.
 */
public interface RowCategoryController {
  /**
   * Gets the category for a specific row.
   *
   * @return the category
   */
  @NotNull
  NameData getCategory();
}
