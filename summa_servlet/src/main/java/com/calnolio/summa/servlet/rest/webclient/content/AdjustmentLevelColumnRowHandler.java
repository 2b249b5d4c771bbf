package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.structure.AdjustmentLevelChildrenProvider;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.Iterator;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link ColumnRowHandler} that deals with generating rows for {@link ValuationLevel}s and
 * {@link AdjustmentLevelChildrenProvider#getChildrenStream(ValuationLevel) their children}.
 *
 */
public final class AdjustmentLevelColumnRowHandler extends AbstractIdentifiableColumnRowHandler<ValuationLevel> {

    @Override
    public void updateContext(@NotNull ColumnContext context, @Nullable ValuationLevel row) {
        // A null row is stored as is, which clears the level so that applyToColumnBuilder leaves
        // the builder's valuation level untouched.
        context.setAdjustmentLevel(row);
    }

    @NotNull
    @Override
    ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(@NotNull ValueFinancialViewColumnConfig columnConfig) {
        return columnConfig.getValuationLevelDimensionConfig();
    }

    @NotNull
    @Override
    Iterator<@Nullable ValuationLevel> getElementIterator(@NotNull DimensionConfiguration dimensionConfiguration, @NotNull ValueFinancialViewColumnConfig columnConfig) {
        ValuationLevel adjustmentParent = dimensionConfiguration.getAdjustmentLevel(columnConfig);
        // Children are iterated first and the parent itself last, so the parent's row follows its
        // children.
        return new IteratorUtil.MultipleIterator(new Iterator[]{
                AdjustmentLevelChildrenProvider.getChildrenStream(adjustmentParent).iterator(),
                IteratorUtil.getSingleIterator(adjustmentParent)
        });
    }

    @Override
    public void configureColumnHeaderDrillDown(@NotNull ColumnHeader header, @NotNull ColumnContext context, boolean remove) {
        ValuationLevel adjustmentLevelParent = context.getAdjustmentLevel();
        // There is nothing to drill into without a selected level. Adding a drill-down needs a
        // ValuationLevelGroup, while removing one works for any level. Skip when the dimension is
        // shown in another column.
        if (adjustmentLevelParent == null
                || (!remove && !(adjustmentLevelParent instanceof ValuationLevelGroup))
                || isNoGridWithView(context)) {
            return;
        }

        // Only the valuation-level node is set. All other dimension slots stay null.
        header.dimensions = new Dimensions(
                null,
                new DimensionNode(adjustmentLevelParent.getObjectID(), WebReportUtil.getName(adjustmentLevelParent)),
                null, null, null, null, null, null, null, 1);
    }

    /**
     * Checks whether the valuation level dimension of the processed {@link FinancialViewConfig} has
     * {@link FinancialViewConfig.DimensionGridType#NO_GRID no grid} and an
     * {@link ValueFinancialViewColumnConfig.DimensionConfig#getDimensionIdentifiableView() identifiable view} set,
     * which behaves like a {@link FinancialViewConfig.DimensionGridType#NO_GRID no grid} combination.
     *
     * @param context the {@link ColumnContext}
     * @return {@code true} if the dimension is displayed in another column and should not be handled here,
     * else {@code false}
     */
    private boolean isNoGridWithView(@NotNull ColumnContext context) {
        // Reads the valuation level dimension of the same column config that getElements uses.
        ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig =
                getColumnConfig(context).getValuationLevelDimensionConfig();
        return dimensionConfig.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID
                && dimensionConfig.getDimensionIdentifiableView() != null;
    }

}
