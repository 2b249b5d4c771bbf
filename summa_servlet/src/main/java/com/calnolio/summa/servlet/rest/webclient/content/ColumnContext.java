/*
 * Carries the dimensions chosen so far while column rows are generated, next to the view
 * configuration and dimension configuration fixed at construction. Row handlers write their
 * current element into it (AdjustmentLevelColumnRowHandler.updateContext stores the valuation
 * level) and read it back, for example to build header drill-downs. applyToColumnBuilder then
 * copies each selection that is set onto a ValueColumnBuilder, so a builder only sees selections
 * made before that call.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container to transfer the currently selected dimensions between {@link ColumnRowHandler}s
 * and to apply them to {@link ValueColumnBuilder}s.
 *
 */
public final class ColumnContext {

    /**
     * Read by AbstractIdentifiableColumnRowHandler.getColumnConfig to pick the relevant value
     * column config for a handler.
     */
    @NotNull
    private final FinancialViewConfig viewConfig;
    /**
     * Passed to the handlers' getElementIterator; AdjustmentLevelColumnRowHandler takes the parent
     * valuation level of its rows from it.
     */
    @NotNull
    private final DimensionConfiguration dimensionConfiguration;

    /**
     * Each selection starts as null, meaning nothing is selected for that dimension.
     */
    @Nullable
    private Period period;
    @Nullable
    private LegalEntityPartner partner;
    /**
     * configureColumnHeaderDrillDown returns without setting header dimensions while this is null.
     */
    @Nullable
    private ValuationLevel adjustmentLevel;
    @Nullable
    private ConsolidatableElement<?> organizationElement;
    @Nullable
    private TransactionType transactionType;
    /**
     * Only stored and returned here; applyToColumnBuilder does not pass it on to the builder.
     */
    @Nullable
    private TransactionGroupColumnRowHandler.TransactionGroupHolder transactionGroupHolder;

    public ColumnContext(@NotNull FinancialViewConfig viewConfig, @NotNull DimensionConfiguration dimensionConfiguration) {
        this.viewConfig = viewConfig;
        this.dimensionConfiguration = dimensionConfiguration;
    }

    @NotNull
    public FinancialViewConfig getViewConfig() {
        return viewConfig;
    }

    @NotNull
    public DimensionConfiguration getDimensionConfiguration() {
        return dimensionConfiguration;
    }

    /**
     * Applies available properties to the passed {@link ValueColumnBuilder}.
     *
     * @param columnBuilder the {@link ValueColumnBuilder}
     */
    public void applyToColumnBuilder(@NotNull ValueColumnBuilder columnBuilder) {
        // A selected period is ignored when the column's period dimension uses NO_GRID, so such a
        // column keeps the builder's own period.
        if (period != null && columnBuilder.getColumnConfig().getPeriodDimensionConfig().getDimensionGridType() != FinancialViewConfig.DimensionGridType.NO_GRID) {
            columnBuilder.setPeriod(period);
        }
        // Null selections skip the setter, so the builder keeps whatever value it already had for
        // that dimension.
        if (partner != null) {
            columnBuilder.setPartner(partner);
        }
        if (adjustmentLevel != null) {
            columnBuilder.setValuationLevel(adjustmentLevel);
        }
        if (organizationElement != null) {
            columnBuilder.setOrganizationElement(organizationElement);
        }
        if (transactionType != null) {
            columnBuilder.setTransactionType(transactionType);
        }
    }

    public void setPeriod(@Nullable Period period) {
        this.period = period;
    }

    @Nullable
    public Period getPeriod() {
        return period;
    }

    public void setPartner(@Nullable LegalEntityPartner partner) {
        this.partner = partner;
    }

    @Nullable
    public LegalEntityPartner getPartner() {
        return partner;
    }

    /**
     * Passing null clears the selection, and later applyToColumnBuilder calls leave the builder's
     * valuation level unchanged.
     */
    public void setAdjustmentLevel(@Nullable ValuationLevel adjustmentLevel) {
        this.adjustmentLevel = adjustmentLevel;
    }

    @Nullable
    public ValuationLevel getAdjustmentLevel() {
        return adjustmentLevel;
    }

    public void setOrganizationElement(@Nullable ConsolidatableElement<?> organizationElement) {
        this.organizationElement = organizationElement;
    }

    @Nullable
    public ConsolidatableElement<?> getOrganizationElement() {
        return organizationElement;
    }

    public void setTransactionType(@Nullable TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Nullable
    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionGroupHolder(@Nullable TransactionGroupColumnRowHandler.TransactionGroupHolder transactionGroupHolder) {
        this.transactionGroupHolder = transactionGroupHolder;
    }

    @Nullable
    public TransactionGroupColumnRowHandler.TransactionGroupHolder getTransactionGroupHolder() {
        return transactionGroupHolder;
    }

}
