/*
 * A node in the column header tree, either a single column or a group, that exposes its label,
 * column span, level depth, position lookup and cache invalidation.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;

import ln.base_data.Translatable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ColumnItem {

    @NotNull
    Translatable getLabel(FinancialViewConfigContext config);

    void invalidateCache();

    int getColumnCount();

    Column getColumn(int index);

    ColumnItem getColumnItem(int levelIndex, int columnIndex);

    int getLevelCount();

    /**
     * ColumnGroup treats a null context as a visible item.
     */
    default @Nullable AbstractFinancialViewColumnConfigContext getColumnConfigContext() {
        return null;
    }
}
