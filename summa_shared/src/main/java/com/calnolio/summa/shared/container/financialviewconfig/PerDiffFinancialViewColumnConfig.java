/*
 * Configures a difference column shown in percent, built from a reference value column and a
 * compared value column; it adds a highlight flag and a decimals setting to the base difference
 * settings. These settings travel three ways: through getCopy, through fillByColumnConfig during
 * FinancialViewConfig.getCopy, and through the value-map pair getValueMap and fillByValueMap.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import java.util.Map;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class PerDiffFinancialViewColumnConfig extends AbstractDiffFinancialViewColumnConfig {

    private boolean highlightColumn;

    private FinancialViewConfig.Decimals decimals;

    /**
     * Blank container that FinancialViewConfig.getCopy creates for type code 2: no headline and no
     * value columns, no highlight, no decimals and the default sparkline. fillByColumnConfig then
     * supplies the real values.
     */
    public static AbstractFinancialViewColumnConfig getDefaultContainer() {
        return new PerDiffFinancialViewColumnConfig(null, null, null, false, FinancialViewConfig.Decimals.NO_DECIMALS, SparklineConfig.getDefault());
    }

    public PerDiffFinancialViewColumnConfig(String manualHeadline, ValueFinancialViewColumnConfig refValueColumnConfig, ValueFinancialViewColumnConfig compValueColumnConfig, boolean highlightColumn, FinancialViewConfig.Decimals decimals, SparklineConfig sparklineConfig) {
        super(manualHeadline, refValueColumnConfig, compValueColumnConfig, sparklineConfig);
        this.highlightColumn = highlightColumn;
        this.decimals = decimals;
    }

    @Override
    public boolean isReferableByOtherColumn() {
        return true;
    }

    @Override
    public AbstractFinancialViewColumnConfig getCopy() {
        // The new column refers to the same reference and compared value columns and the same
        // sparkline config as this one; the manual-headline flag is not a constructor argument, so
        // it is set afterwards.
        AbstractFinancialViewColumnConfig copy = new PerDiffFinancialViewColumnConfig(getManualHeadline(), getRefValueColumnConfig(), getCompValueColumnConfig(), highlightColumn, decimals, getSparklineConfig());
        copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
        return copy;
    }

    public boolean isHighlightColumn() {
        return highlightColumn;
    }

    /**
     * Returns whether the value changed, so setting the same value reports false; setDecimals
     * follows the same rule.
     */
    public boolean setHighlightColumn(boolean highlightColumn) {
        if (this.highlightColumn == highlightColumn) {
            return false;
        }
        this.highlightColumn = highlightColumn;
        return true;
    }

    public boolean setDecimals(FinancialViewConfig.Decimals decimals) {
        if (this.decimals == decimals)
            return false;
        this.decimals = decimals;
        return true;
    }

    public FinancialViewConfig.Decimals getDecimals() {
        return decimals;
    }

    @Override
    @NotNull
    public UIText getTypeName() {
        return UIText.DE("Differenz in %");
    }

    @Override
    public byte getType() {
        // Must stay equal to case 2 in FinancialViewConfig.getCopy, which creates a blank instance
        // of this class for that code.
        return 2;
    }

    @Override
    public void fillByColumnConfig(AbstractFinancialViewColumnConfig afvcc, Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> containerCopyMap) {
        super.fillByColumnConfig(afvcc, containerCopyMap);
        // The source is cast to this class, so it must be a PerDiffFinancialViewColumnConfig;
        // FinancialViewConfig.getCopy passes only sources whose type code chose this class.
        this.highlightColumn = ((PerDiffFinancialViewColumnConfig) afvcc).isHighlightColumn();
        this.decimals = ((PerDiffFinancialViewColumnConfig) afvcc).getDecimals();
    }

    @Override
    public Map<String, Object> getValueMap() {
        Map<String, Object> baseValueMap = super.getValueMap();
        // These keys must match the ones read in fillByValueMap.
        baseValueMap.put("highlightColumn", highlightColumn);
        baseValueMap.put("decimals", decimals);
        return baseValueMap;
    }

    @Override
    public void fillByValueMap(Map valueMap) {
        super.fillByValueMap(valueMap);
        // A missing key leaves the current value in place; a key that is present is applied
        // through its setter.
        if (valueMap.containsKey("highlightColumn")) {
            setHighlightColumn((Boolean) valueMap.get("highlightColumn"));
        }
        if (valueMap.containsKey("decimals")) {
            setDecimals((FinancialViewConfig.Decimals) valueMap.get("decimals"));
        }
    }

    @Override
    public boolean isAllowedWebReportColumn() {
        return true;
    }
}
