package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation for {@link ColumnRowHandler}s that deal with the rows generated for {@link Identifiable} objects.
 *
 */
public abstract class AbstractIdentifiableColumnRowHandler<T extends Identifiable> implements ColumnRowHandler<T> {

    /**
     * The subclass iterator is driven by the value column config that getDimensionConfig selects.
     * It may yield null elements.
     */
    @Override
    @NotNull
    public Iterator<@Nullable T> getElements(@NotNull ColumnContext context) {
        ValueFinancialViewColumnConfig columnConfig = getColumnConfig(context);
        return getElementIterator(context.getDimensionConfiguration(), columnConfig);
    }

    @NotNull
    @Override
    public String getColumnName(@NotNull ColumnContext context, @Nullable T identifiable) {
        // A null element gets an empty column name without any lookup.
        return identifiable == null ? "" : WebReportUtil.getName(identifiable);
    }

    /**
     * Returns the {@link ValueFinancialViewColumnConfig.DimensionConfig} for the handled {@link Identifiable}.
     *
     * @param configuration the relevant {@link ValueFinancialViewColumnConfig}
     * @return the {@link ValueFinancialViewColumnConfig.DimensionConfig}
     */
    @NotNull
    abstract ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(@NotNull ValueFinancialViewColumnConfig configuration);

    /**
     * Returns the relevant {@link Identifiable} {@link Iterator} for the handled entity type.
     *
     * @param dimensionConfiguration the relevant {@link DimensionConfiguration}
     * @param columnConfig           the {@link ValueFinancialViewColumnConfig} of the handled {@link Identifiable} type
     * @return the {@link Identifiable} {@link Iterator}
     */
    @NotNull
    abstract Iterator<@Nullable T> getElementIterator(@NotNull DimensionConfiguration dimensionConfiguration,
            @NotNull ValueFinancialViewColumnConfig columnConfig);

    /**
     * Shared by getElements and the subclasses so that both resolve the same column config. The
     * subclass's getDimensionConfig is passed as the selector of the relevant dimension.
     */
    @NotNull
    final ValueFinancialViewColumnConfig getColumnConfig(@NotNull ColumnContext context) {
        return ColumnRowHandler.getRelevantValueColumnConfig(context.getViewConfig(), this::getDimensionConfig);
    }

}
