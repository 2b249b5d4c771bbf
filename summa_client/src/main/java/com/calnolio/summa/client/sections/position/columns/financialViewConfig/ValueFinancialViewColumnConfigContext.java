/*
 * Resolves the effective settings of one value column in a financial view by merging the column's
 * own dimension configs with the view config's first and second grid values and the global
 * periodicity held by the shared FinancialViewConfigContext. Each dimension getter follows one
 * rule. NO_GRID takes the column's own value. SECOND_GRID takes the second-grid value only when
 * the matching compare property is enabled. Every other case takes the first-grid value, and the
 * chosen object ID is then looked up in a client data model. getPeriod chains getMonthInterval, a
 * conversion by global periodicity and createPeriod. Headlines and the printing description are
 * built from these resolved values.
 */
package com.calnolio.summa.client.sections.position.columns.financialViewConfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.MonthInterval;

import org.jetbrains.annotations.NotNull;

/**
 * Adds useful methods to the config instance of a column.
 *
 */
public class ValueFinancialViewColumnConfigContext extends AbstractFinancialViewColumnConfigContext {

    /**
     * Shared context of the whole view, supplying the global periodicity, the position model OID,
     * the diff dimension and whether several period configs exist.
     */
    private FinancialViewConfigContext financialViewConfigContext;
    /**
     * Zero-based position of the column, used only for the fallback headline, where it is shown
     * one-based.
     */
    private int columnIndex;

    ValueFinancialViewColumnConfigContext(ClarkAppFrameViewConfig parentViewConfig,
                                          AbstractFinancialViewColumnConfig financialViewColumnConfig,
                                          FinancialViewConfigContext financialViewConfigContext,
                                          int columnIndex) {
        super(parentViewConfig, financialViewColumnConfig);
        this.financialViewConfigContext = financialViewConfigContext;
        this.columnIndex = columnIndex;
    }

    /**
     * True when the column's grid types include SECOND_GRID, whatever its single period grid type
     * is.
     */
    public boolean isUsingSecondDimGrid() {
        return getValueColumnConfig().getGridTypes().contains(
                FinancialViewConfig.DimensionGridType.SECOND_GRID);
    }

    public long getPositionModelOID() {
        return financialViewConfigContext.getPositionModelOID();
    }

    @NotNull
    public MonthInterval getMonthInterval() {
        // Three sources are possible. Example: with no compare range and no column interval, the
        // global range 1 is used. With monthRange enabled and a FIRST_GRID column, range 1 is
        // still used even if the column has its own interval. Otherwise a set column interval
        // wins, and only after that does the compare range 2 apply.
        boolean monthDimActive = getViewConfig().isDimensionPropertyEnabled("monthRange");
        boolean compareMonthActive = getViewConfig().isDimensionPropertyEnabled("compareMonthRange");
        boolean valueColumnMonthRangeEnabled = !getValueColumnConfig().getPeriodDimensionConfig().getDimensionMonthInterval().isNIL();
        FinancialViewConfig.DimensionGridType gridType = getValueColumnConfig().getPeriodDimensionConfig().getDimensionGridType();
        if (      (!compareMonthActive && !valueColumnMonthRangeEnabled)
            || (monthDimActive && gridType == FinancialViewConfig.DimensionGridType.FIRST_GRID)     ) {
            // use global month range
            return LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(getViewConfig().getMonthRange1());
        }
        if (valueColumnMonthRangeEnabled) {
            // use month range of current column
            MonthInterval dimensionMonthInterval = getValueColumnConfig().getPeriodDimensionConfig().getDimensionMonthInterval();
            // Cannot fail here, because this branch is entered only when the column interval was
            // found to be non-NIL above.
            assert !dimensionMonthInterval.isNIL();
            return dimensionMonthInterval;
        }
        // valueColumnMonthRangeEnabled = false, compareMonthActive = true
        // use compare month range
        return LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(getViewConfig()
                .getMonthRange2());
    }

    @NotNull
    public Periodicity getPeriodicity() {
        // A null column periodicity means the column inherits the global periodicity from the
        // shared context.
        Periodicity periodicity = getValueColumnConfig().getPeriodDimensionConfig().getPeriodicity();
        if (periodicity != null) {
            return periodicity;
        } else {
            return financialViewConfigContext.getPeriodicity();
        }
    }

    public Period getPeriod() {
        // the base period is calculated from the month interval using the global periodicity
        MonthInterval monthInterval = getMonthInterval();
        // The base period always uses the global periodicity, even when the column defines its
        // own; createPeriod may replace it.
        Period basePeriod = financialViewConfigContext.getPeriodicity().convertPeriod(monthInterval);
        return createPeriod(basePeriod);
    }

    /**
     * Creates the period according to the period dimension config, the diff months and the YTD property
     * of this column config.
     */
    public Period createPeriod(Period basePeriod) {
        Period period = basePeriod;

        MonthInterval dimensionMonthInterval = getValueColumnConfig().getPeriodDimensionConfig().getDimensionMonthInterval();
        Periodicity periodicity = getValueColumnConfig().getPeriodDimensionConfig().getPeriodicity();
        // A column with both its own month interval and its own periodicity returns here, so diff
        // months and year-to-date are both skipped for it.
        if (!dimensionMonthInterval.isNIL() && periodicity != null) {
            // period from month interval using periodicity of this column config
            return periodicity.convertPeriod(dimensionMonthInterval);
        } else {
            if (getValueColumnConfig().getDiffMonths() != 0) {
                // apply differential period
                int diffMonths = getValueColumnConfig().getDiffMonths();
                int useMonthCount = basePeriod.getPeriodicity().getMonthCount();
                // Java's % keeps the sign of diffMonths, so rest is negative for negative offsets,
                // and the rounding below depends on that.
                int rest = diffMonths % useMonthCount;
                // The base period is converted to the global periodicity only when its own
                // periodicity differs from the global one and the offset does not divide its month
                // count; the unit count and remainder are then recomputed for the new month count.
                if (!basePeriod.getPeriodicity().equals(financialViewConfigContext.getPeriodicity()) && rest != 0) {
                    // convert the base period using the global periodicity, if the diff months do not fit evenly
                    basePeriod = financialViewConfigContext.getPeriodicity().convertPeriod(basePeriod);
                    useMonthCount = basePeriod.getPeriodicity().getMonthCount();
                    rest = diffMonths % useMonthCount;
                }
                // Units round away from zero whenever there is a remainder. Example with a 3-month
                // periodicity: diffMonths 4 gives 1 with rest 1, so units is 2. diffMonths -4
                // gives -1 with rest -1, so units is -2. diffMonths 6 gives 2 with rest 0, so
                // units stays 2.
                int units = (diffMonths / useMonthCount);
                if (rest < 0) {
                    units -= 1;
                } else if (rest > 0) {
                    units += 1;
                }
                // When diffMonths is zero, period stays equal to the original basePeriod.
                period = basePeriod.createPeriod(units);
            }
        }

        // Uses basePeriod's periodicity, which may have been converted above. The year start uses
        // the deviant year of the global periodicity, and the year-to-date range ends at the last
        // month of the offset period.
        if (isYearToDate2() && basePeriod.getPeriodicity().getType() != 6) {
            // year to date: from the first month of the year up to the last month of the period
            return PeriodFactory.createMonthRange(
                    period.getFirstYear(financialViewConfigContext.getPeriodicity().getDeviantYear()).getFirstMonth(),
                    period.getLastMonth());
        } else {
            return period;
        }
    }

    public IdentifiableView getTimeLevel() {
        ValueFinancialViewColumnConfig.DimensionConfig tlDimCfg = getValueColumnConfig().getTimeLevelDimensionConfig();
        IdentifiableView tlDO;
        // Same resolution rule as the other dimension getters, here for the time level.
        if (tlDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
            // use row / col level value
            tlDO = tlDimCfg.getDimensionIdentifiableView();
        } else {
            if (tlDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.SECOND_GRID &&
                    getViewConfig().isDimensionPropertyEnabled("compareTimeLevel")) {
                // use value from second grid
                tlDO = getViewConfig().getTimeLevel2();
            }
            else {
                // use value from first grid
                tlDO = getViewConfig().getTimeLevel1();
            }
        }
        // When no view is chosen the result is null. Otherwise the object is looked up again by
        // its object ID, so the returned instance comes from DimensionAccess rather than from the
        // config.
        return tlDO == null ? null : DimensionAccess.getInstance().getTimeLevel(tlDO.getObjectID());
    }

    public IdentifiableView getValuationLevel() {
        ValueFinancialViewColumnConfig.DimensionConfig vlDimCfg = getValueColumnConfig().getValuationLevelDimensionConfig();
        IdentifiableView vlDO;
        // Resolves the valuation level with the compareValuationLevel property deciding whether
        // the second grid applies.
        if (vlDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
            // use row / col level value
            vlDO = vlDimCfg.getDimensionIdentifiableView();
        } else {
            if (vlDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.SECOND_GRID &&
                    getViewConfig().isDimensionPropertyEnabled("compareValuationLevel")) {
                // use value from second grid
                vlDO = getViewConfig().getValuationLevel2();
            }
            else {
                // use value from first grid
                vlDO = getViewConfig().getValuationLevel1();
            }
        }
        // The result may be a valuation level or a folder, both taken from the valuation level
        // tree model.
        return vlDO == null ? null : DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(vlDO.getObjectID());
    }

    public IdentifiableView getLegalEntityPartner() {
        ValueFinancialViewColumnConfig.DimensionConfig legalEntityPartnerDimCfg = getValueColumnConfig().getLegalEntityPartnerDimensionConfig();
        IdentifiableView leDO;
        // The legal entity partner uses the property named legalEntityPartner2 as its second-grid
        // switch.
        if (legalEntityPartnerDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
            // use row / col level value
            leDO = legalEntityPartnerDimCfg.getDimensionIdentifiableView();
        } else {
            if (legalEntityPartnerDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.SECOND_GRID &&
                    getViewConfig().isDimensionPropertyEnabled("legalEntityPartner2")) {
                // use value from second grid
                leDO = getViewConfig().getLegalEntityPartner2();
            }
            else {
                // use value from first grid
                leDO = getViewConfig().getLegalEntityPartner1();
            }
        }
        // Looked up as a tree node by OID in the legal entity partner data model.
        return leDO == null ? null : DimensionAccess.getInstance().getLegalEntityPartnerDataModel().getTreeDataNodeForOID(leDO.getObjectID());
    }

    public IdentifiableView getConsolidatable() {
        ValueFinancialViewColumnConfig.DimensionConfig consolidatableDimCfg = getValueColumnConfig().getConsolidatableDimensionConfig();
        IdentifiableView leDO;
        // The local name leDO is reused here for the consolidatable view.
        if (consolidatableDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
            // use row / col level value
            leDO = consolidatableDimCfg.getDimensionIdentifiableView();
        } else {
            if (consolidatableDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.SECOND_GRID &&
                    getViewConfig().isDimensionPropertyEnabled("compareConsolidatable")) {
                // use value from second grid
                leDO = getViewConfig().getConsolidatable2();
            }
            else {
                // use value from first grid
                leDO = getViewConfig().getConsolidatable1();
            }
        }
        // Resolved through ConsolidatableElementClientUtil instead of DimensionAccess.
        return leDO == null ? null : ConsolidatableElementClientUtil.getConsolidatableElement(leDO.getObjectID());
    }

    public DisplayCurrencyTreeDataNode getDisplayCurrency() {
        ValueFinancialViewColumnConfig.DimensionConfig displayCurrencyDimCfg = getValueColumnConfig().getDisplayCurrencyDimensionConfig();
        IdentifiableView dcDO;
        // The display currency switches to the second grid through the displayCurrency2 property.
        if (displayCurrencyDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
            // use row / col level value
            dcDO = displayCurrencyDimCfg.getDimensionIdentifiableView();
        } else {
            if (displayCurrencyDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.SECOND_GRID &&
                    getViewConfig().isDimensionPropertyEnabled("displayCurrency2")) {
                // use value from second grid
                dcDO = getViewConfig().getDisplayCurrency2();
            }
            else {
                // use value from first grid
                dcDO = getViewConfig().getDisplayCurrency1();
            }
        }
        // The currency tree element is cast to the display-currency node type, and a
        // ClassCastException is thrown if it is another node type.
        return dcDO == null ? null : (DisplayCurrencyTreeDataNode) DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(dcDO.getObjectID());
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        ValueFinancialViewColumnConfig.DimensionConfig transactionCurrencyDimCfg = getValueColumnConfig().getTransactionCurrencyDimensionConfig();
        IdentifiableView tcDO;
        if (transactionCurrencyDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID) {
            // use row / col level value
            tcDO = transactionCurrencyDimCfg.getDimensionIdentifiableView();
        } else {
            // The transaction currency follows the same rule, with transactionCurrency2 as its
            // switch.
            if (transactionCurrencyDimCfg.getDimensionGridType() == FinancialViewConfig.DimensionGridType.SECOND_GRID &&
                    getViewConfig().isDimensionPropertyEnabled("transactionCurrency2")) {
                // use value from second grid
                tcDO = getViewConfig().getTransactionCurrency2();
            }
            else {
                // use value from first grid
                tcDO = getViewConfig().getTransactionCurrency1();
            }
        }
        // Shares the currency tree model with the display currency and casts the element to the
        // transaction-currency node type.
        return tcDO == null ? null : (TransactionCurrencyTreeDataNode) DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(tcDO.getObjectID());
    }


    /**
     * Building dimension description according to the grid layout configuration for this column.
     */
    @Override
    public String getPrintingSectionHeaderColumnDescription() {
        StringBuilder sb = new StringBuilder();

        // With a manual headline, the dimension list is wrapped in parentheses after it, for
        // example "Headline (period, ...)".
        if (getFinancialViewColumnConfig().getManualHeadline() != null) {
            sb.append(getFinancialViewColumnConfig().getManualHeadline());
            sb.append(" (");
        }

        // The period is converted with the view config's periodicity before its short name is
        // taken.
        sb.append(getViewConfig().getPeriodicity().convertPeriod(getPeriod()).getShortName()).append(", ");
        // String.valueOf prints "null" for any dimension that resolved to null.
        sb.append(String.valueOf(getValuationLevel())).append(", ");
        sb.append(String.valueOf(getTimeLevel())).append(", ");
        sb.append(String.valueOf(getConsolidatable())).append(", ");
        sb.append(String.valueOf(getDisplayCurrency())).append(", ");
        sb.append(String.valueOf(getLegalEntityPartner()));

        if (getFinancialViewColumnConfig().getManualHeadline() != null) {
            sb.append(")");
        }

        return sb.toString();
    }

    @Override
    @NotNull
    protected UIText doGetHeadline(PeriodDimObject periodDimObject) {
        SummaKeys.Constants.DiffDimensions diffDimension = financialViewConfigContext.getDiffDimensions();
        // When several period configs exist and the diff dimension is Periods or NO_DIFF, the
        // headline names the period of the given object, converted with the column's effective
        // periodicity, instead of the column's own period.
        if (periodDimObject != null && financialViewConfigContext.containsMultiplePeriodConfigs()) {
            if (diffDimension == SummaKeys.Constants.DiffDimensions.Periods || diffDimension == SummaKeys.Constants.DiffDimensions.NO_DIFF) {
                return UIText.GLOBAL(getEffectivePeriodicity().convertPeriod(periodDimObject.getPeriod()).getShortName());
            }
        }
        switch (diffDimension) {
            case Periods:
                return UIText.GLOBAL(getEffectivePeriodicity().convertPeriod(getPeriod()).getShortName());
            case ValuationLevels:
                return UIText.GLOBAL(getValuationLevel().toString());
            case LegalEntityPartner:
                return UIText.GLOBAL(getLegalEntityPartner().toString());
            case TimeLevels:
                return UIText.GLOBAL(getTimeLevel().toString());
            case Currencies:
                return UIText.GLOBAL(getDisplayCurrency().toString());
            case Consolidatables:
                return UIText.GLOBAL(getConsolidatable().toString());
            // The fallback for other diff dimensions is the column number, so index 0 gives "1".
            default: // just use Column_No
                return UIText.GLOBAL("" + (columnIndex + 1));
        }
    }

    boolean hasSamePeriodConfig(ValueFinancialViewColumnConfigContext cfgCtx) {
        ValueFinancialViewColumnConfig.DimensionConfig dcc1 = getValueColumnConfig().getPeriodDimensionConfig();
        ValueFinancialViewColumnConfig.DimensionConfig dcc2 = cfgCtx.getValueColumnConfig().getPeriodDimensionConfig();

        // Two NIL intervals compare through equals like any other interval value.
        boolean sameMonthRange = dcc1.getDimensionMonthInterval().equals(dcc2.getDimensionMonthInterval());

        boolean samePeriodicity;
        Periodicity c1_per = dcc1.getPeriodicity();
        Periodicity c2_per = dcc2.getPeriodicity();
        // A null-safe comparison, so two inherited (null) periodicities count as the same.
        if (c1_per == null) {
            samePeriodicity = c2_per == null;
        } else {
            samePeriodicity = c1_per.equals(c2_per);
        }

        boolean sameDiffMonths = getValueColumnConfig().getDiffMonths() == cfgCtx.getValueColumnConfig().getDiffMonths();
        // A difference in year-to-date is ignored when the global periodicity has type 6. All four
        // checks must otherwise hold.
        return (isYearToDate2() == cfgCtx.isYearToDate2() || financialViewConfigContext.getPeriodicity().getType() == 6) &&
               sameDiffMonths && samePeriodicity && sameMonthRange;
    }

    private boolean isYearToDate2() {
        return getValueColumnConfig().isYearToDate();
    }

    @NotNull
    private Periodicity getEffectivePeriodicity() {
        // Unlike getPeriodicity, the fallback here is the view config's periodicity, not the
        // shared context's.
        AbstractFinancialViewColumnConfig col = getFinancialViewColumnConfig();
        Periodicity fact = null;
        // The instanceof check lets this method tolerate a column config of another type by
        // falling back to the view periodicity.
        if (col instanceof ValueFinancialViewColumnConfig) {
            fact = ((ValueFinancialViewColumnConfig) col).getPeriodDimensionConfig().getPeriodicity();
        }

        if (fact == null) {
            fact = getViewConfig().getPeriodicity();
        }
        return fact;
    }

    private ValueFinancialViewColumnConfig getValueColumnConfig() {
        // Throws ClassCastException if the wrapped column config is not a
        // ValueFinancialViewColumnConfig.
        return (ValueFinancialViewColumnConfig) getFinancialViewColumnConfig();
    }
}
