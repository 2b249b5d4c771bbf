/*
 * Defines the contract each row level of the column generator implements. getElements yields one
 * element per header at that level, and updateContext writes the current element into the shared
 * ColumnContext before deeper levels run. getColumnName names group headers, while the default
 * hooks for merging and drill-down do nothing unless overridden. A static helper picks which value
 * column config a row should follow.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.Iterator;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ColumnRowHandler<T> {
	/**
	 * Elements may be null; the iterator must yield at least one element, or the level contributes
	 * no columns.
	 */
	@NotNull Iterator<@Nullable T> getElements(@NotNull ColumnContext ctx);

	void updateContext(@NotNull ColumnContext ctx, @Nullable T value);

	@NotNull
	String getColumnName(@NotNull ColumnContext ctx, @Nullable T value);

	default void mergeColumnHeaders(@NotNull ColumnContext ctx, @NotNull ColumnHeader header, @Nullable T value) { }

	@NotNull 
	static ValueFinancialViewColumnConfig getRelevantValueColumnConfig(@NotNull FinancialViewConfig viewConfig, 
			@NotNull Function<@NotNull ValueFinancialViewColumnConfig, ValueFinancialViewColumnConfig.DimensionConfig> configAccessor) {
		// Selection order: the first config with a first grid is returned at once, otherwise the
		// last config with a second grid, otherwise the first config with neither; e.g. configs
		// with no grid, second grid, second grid return the third.
		ValueFinancialViewColumnConfig besetConfig = null;
		ValueFinancialViewColumnConfig rawFallback = null;
		for(AbstractFinancialViewColumnConfig colConf : viewConfig.getColumnConfigs()) {
			if(!(colConf instanceof ValueFinancialViewColumnConfig))
				continue;

			ValueFinancialViewColumnConfig valColConf = (ValueFinancialViewColumnConfig)colConf;
			ValueFinancialViewColumnConfig.DimensionConfig dimensionConf = configAccessor.apply(valColConf);
			FinancialViewConfig.DimensionGridType gridType = dimensionConf.getDimensionGridType();
			if(gridType == FinancialViewConfig.DimensionGridType.FIRST_GRID) {
				// A first grid is favored
				return valColConf;
			}
			else if(gridType == FinancialViewConfig.DimensionGridType.SECOND_GRID) {
				// A second grid is better than no grid
				besetConfig = valColConf;
			}
			else {
				if(rawFallback == null)
					rawFallback = valColConf;
			}
		}
		
		if(besetConfig != null)
			return besetConfig;
		// Reached only when the view config holds no value column config at all.
		if(rawFallback != null)
			return rawFallback;
		
		// We cannot generate a column without any value column config
		throw new IllegalStateException("No value column config found");
	}

	default void configureColumnHeaderDrillDown(@NotNull ColumnHeader columnHeader, @NotNull ColumnContext ctx, 
			boolean rowExpanded) { }

}
