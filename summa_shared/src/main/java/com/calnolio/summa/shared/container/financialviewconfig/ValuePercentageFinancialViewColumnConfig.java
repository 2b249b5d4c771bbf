/*
 * Configures a column that shows a value as a percentage. It is tied to one
 * ValueFinancialViewColumnConfig as its reference and carries a Decimals setting. The reference is
 * held by identity: getCopy keeps pointing at the same value column, fillByColumnConfig swaps it
 * for that column's counterpart through configCopyMap, and containsReferenceOfOldConfig finds it
 * with ==.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.Decimals;

import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Column configuration for the share of a value in percent
 */
public class ValuePercentageFinancialViewColumnConfig extends AbstractFinancialViewColumnConfig {

	public static AbstractFinancialViewColumnConfig getDefaultContainer() {
		// Starts with no headline, no reference, Decimals.NO_DECIMALS and a disabled sparkline of
		// type VALUE_PERCENTAGE.
		return new ValuePercentageFinancialViewColumnConfig(null, null, Decimals.NO_DECIMALS, new SparklineConfig(false, SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE, SparklineConfig.SparklineType.VALUE_PERCENTAGE));
	}

	private ValueFinancialViewColumnConfig refValueColumnConfig;
	private Decimals decimals;


	public ValuePercentageFinancialViewColumnConfig(String manualHeadline, ValueFinancialViewColumnConfig refValueColumnConfig, Decimals decimals, SparklineConfig sparklineConfig) {
		super(manualHeadline, sparklineConfig);
		this.refValueColumnConfig = refValueColumnConfig;
		this.decimals = decimals;
	}
	
	@NotNull
	@Override
	public UIText getTypeName() {
		return UIText.DE("Wertanteil in %");
	}

	@Override
	public byte getType() {
		return 5;
	}

	@Override
	public AbstractFinancialViewColumnConfig getCopy() {
		// refValueColumnConfig is passed on unchanged, so the copy still refers to the original
		// value column until fillByColumnConfig remaps it.
		AbstractFinancialViewColumnConfig copy = new ValuePercentageFinancialViewColumnConfig(getManualHeadline(), refValueColumnConfig, decimals, getSparklineConfig().copy());
		copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
		return copy;
	}

	@Override
	public void fillByColumnConfig(AbstractFinancialViewColumnConfig trgAbstractColumn,
			Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> configCopyMap) {
		super.fillByColumnConfig(trgAbstractColumn, configCopyMap);
		ValuePercentageFinancialViewColumnConfig trgColumn = (ValuePercentageFinancialViewColumnConfig) trgAbstractColumn;
		AbstractFinancialViewColumnConfig refValue = trgColumn.getRefValueColumnConfig();
		// configCopyMap maps old columns to their copies. If the old reference is missing from the
		// map, get returns null and this column ends up with no reference.
		this.refValueColumnConfig = (ValueFinancialViewColumnConfig) configCopyMap.get(refValue);
		this.decimals = trgColumn.getDecimals();
	}

	@Override
	public boolean containsReferenceOfOldConfig(AbstractFinancialViewColumnConfig abstractFinancialViewColumnConfig, List<AbstractFinancialViewColumnConfig> haveBeenChecked) {
		// Matches the reference by identity, but only while this column is not yet in
		// haveBeenChecked; a null list counts as empty. Otherwise the base class decides.
		if (this.getRefValueColumnConfig() == abstractFinancialViewColumnConfig && (haveBeenChecked == null || !haveBeenChecked.contains(this))) {
            return true;
        }
        return super.containsReferenceOfOldConfig(abstractFinancialViewColumnConfig, haveBeenChecked);
	}

	@Override
	public Map<String, Object> getValueMap() {
		Map<String, Object> valueMap = super.getValueMap();
		// The keys refValue and decimals must match fillByValueMap. The reference is stored as the
		// object itself.
		valueMap.put("refValue", refValueColumnConfig);
		valueMap.put("decimals", decimals);
		return valueMap;
	}

	@Override
	public void fillByValueMap(Map map) {
		super.fillByValueMap(map);
		if(map.containsKey("refValue")){
			setRefValueColumnConfig((ValueFinancialViewColumnConfig) map.get("refValue"));
		}
		if(map.containsKey("decimals")){
			setDecimals((Decimals) map.get("decimals"));
		}
	}

	public ValueFinancialViewColumnConfig getRefValueColumnConfig() {
		return refValueColumnConfig;
	}

	public Decimals getDecimals() {
		return decimals;
	}

	/**
	 * @return true, if given reference value is unequal to old one
	 */
	public boolean setRefValueColumnConfig(ValueFinancialViewColumnConfig refValueColumnConfig) {
		if (Util.equals(refValueColumnConfig, this.refValueColumnConfig)) { return false; }
		this.refValueColumnConfig = refValueColumnConfig;
		return true;
	}

	/**
	 * @return true, if given decimals are unequal to old one
	 */
	public boolean setDecimals(Decimals decimals) {
		// Decimals values are compared by identity. The return value reports whether anything
		// changed.
		if (decimals == this.decimals) { return false; }
		this.decimals = decimals;
		return true;
	}

    @Override
    public boolean isAllowedWebReportColumn() {
        return false;
    }
}
