/*
 * Decides whether a view config mixes different consolidatable elements or valuation levels, given
 * the master dimensions and the optional compare dimensions. The supplied resolver turns dimension
 * nodes into views. Each answer is computed on its first call and cached for the life of the
 * instance.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ViewConfigurationValidator {
  private final DisplayMode displayMode;
  private final Dimensions masterDimensions;
  private final Dimensions compareDimensions;
  private final FinancialViewConfig viewConfig;
  private final Function<DimensionNode, IdentifiableView> viewResolver;

  /**
   * Null means not yet computed; after the first call each holds its answer for all later calls.
   */
  private Boolean cachedConsolidatableInvalid;
  private Boolean cachedValuationLevelInvalid;

  public ViewConfigurationValidator(@NotNull DisplayMode displayMode, @NotNull Dimensions masterDimensions,
      @Nullable Dimensions compareDimensions, @NotNull FinancialViewConfig viewConfig,
      @NotNull Function<DimensionNode, IdentifiableView> viewResolver) {
    this.displayMode = displayMode;
    this.masterDimensions = masterDimensions;
    this.compareDimensions = compareDimensions;
    this.viewConfig = viewConfig;
    this.viewResolver = viewResolver;
  }

  public boolean invalidConsolidatableConfiguration() {
    if (cachedConsolidatableInvalid == null) {
      IdentifiableView masterView = viewResolver.apply(masterDimensions.reportingunit);
      // Without compare dimensions, a null compare view is passed on to the config.
      IdentifiableView compareView = compareDimensions == null
          ? null
          : viewResolver.apply(compareDimensions.reportingunit);

      // Different consolidatables count as invalid only outside the short and extended
      // consolidation display modes.
      cachedConsolidatableInvalid = viewConfig.containsDifferentConsolidatables(masterView, compareView)
          && displayMode != DisplayMode.short_consolidation && displayMode != DisplayMode.extended_consolidation;
    }

    return cachedConsolidatableInvalid;
  }

  public boolean invalidValuationLevelConfiguration() {
    if (cachedValuationLevelInvalid == null) {
      // The resolver must return a ValuationLevelTreeDataNode for adjustment-level nodes;
      // otherwise the cast throws ClassCastException.
      ValuationLevelTreeDataNode masterView = (ValuationLevelTreeDataNode) viewResolver
          .apply(masterDimensions.adjustmentlevel);
      ValuationLevelTreeDataNode compareView = compareDimensions == null
          ? null
          : (ValuationLevelTreeDataNode) viewResolver.apply(compareDimensions.adjustmentlevel);

      cachedValuationLevelInvalid = viewConfig.containsDifferentValuationLevels(masterView, compareView);
    }

    return cachedValuationLevelInvalid;
  }
}
