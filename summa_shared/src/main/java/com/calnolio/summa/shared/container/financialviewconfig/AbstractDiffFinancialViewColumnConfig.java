/*
 * Shared base for columns computed from two value columns, a reference and a comparison. It stores
 * both operands and supplies change-reporting setters. It remaps both operands to their new
 * counterparts when rebuilt from an old config. It also adds the operands to the value map and
 * reads them back from it.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ln.base_util.Util;

public abstract class AbstractDiffFinancialViewColumnConfig extends AbstractFinancialViewColumnConfig
		implements Serializable {
	private ValueFinancialViewColumnConfig refValueColumnConfig;
	private ValueFinancialViewColumnConfig compValueColumnConfig;

	protected AbstractDiffFinancialViewColumnConfig(String manualHeadline,
			ValueFinancialViewColumnConfig refValueColumnConfig,
			ValueFinancialViewColumnConfig compValueColumnConfig, SparklineConfig sparklineConfig) {
		super(manualHeadline, sparklineConfig);
		this.refValueColumnConfig = refValueColumnConfig;
		this.compValueColumnConfig = compValueColumnConfig;
	}

	public ValueFinancialViewColumnConfig getRefValueColumnConfig() {
		return refValueColumnConfig;
	}

	public ValueFinancialViewColumnConfig getCompValueColumnConfig() {
		return compValueColumnConfig;
	}

	/**
	 * Returns false and leaves the field unchanged when Util.equals reports the two values as
	 * equal. Otherwise it stores the new value and returns true.
	 */
	public boolean setRefValueColumnConfig(ValueFinancialViewColumnConfig refValueColumnConfig) {
		if (Util.equals(this.refValueColumnConfig, refValueColumnConfig)) {
			return false;
		} else {
			this.refValueColumnConfig = refValueColumnConfig;
			return true;
		}
	}

	public boolean setCompValueColumnConfig(ValueFinancialViewColumnConfig compValueColumnConfig) {
		if (Util.equals(this.compValueColumnConfig, compValueColumnConfig)) {
			return false;
		} else {
			this.compValueColumnConfig = compValueColumnConfig;
			return true;
		}
	}

	@Override
	public boolean containsReferenceOfOldConfig(AbstractFinancialViewColumnConfig config,
			List<AbstractFinancialViewColumnConfig> processed) {
		// Compares by identity. It reports a reference when either operand is the given config and
		// this column is not yet in the processed list, where a null list counts as empty.
		if ((this.getRefValueColumnConfig() == config || this.getCompValueColumnConfig() == config)
				&& (processed == null || !processed.contains(this)))
			return true;
		else
			return super.containsReferenceOfOldConfig(config, processed);
	}

	@Override
	public void fillByColumnConfig(AbstractFinancialViewColumnConfig oldColumnConfig,
			Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> oldByNewColumnConfigs) {
		super.fillByColumnConfig(oldColumnConfig, oldByNewColumnConfigs);
		// Looks up each operand of the old config as a key in the map and takes the mapped config.
		// An operand with no entry in the map becomes null.
		refValueColumnConfig = (ValueFinancialViewColumnConfig) oldByNewColumnConfigs
				.get(((AbstractDiffFinancialViewColumnConfig) oldColumnConfig).getRefValueColumnConfig());
		compValueColumnConfig = (ValueFinancialViewColumnConfig) oldByNewColumnConfigs
				.get(((AbstractDiffFinancialViewColumnConfig) oldColumnConfig).getCompValueColumnConfig());
	}

	@Override
	public Map<String, Object> getValueMap() {
		Map<String, Object> valueMap = super.getValueMap();
		// Stores the operand config objects themselves, not any identifiers for them.
		valueMap.put("refValue", refValueColumnConfig);
		valueMap.put("compValue", compValueColumnConfig);
		return valueMap;
	}

	@Override
	public void fillByValueMap(Map valueMap) {
		super.fillByValueMap(valueMap);
		// Only keys that are present overwrite the operands. A missing key leaves the existing
		// operand in place.
		if (valueMap.containsKey("refValue")) {
			setRefValueColumnConfig(
					(ValueFinancialViewColumnConfig) valueMap.get("refValue"));
		}
		if (valueMap.containsKey("compValue")) {
			setCompValueColumnConfig(
					(ValueFinancialViewColumnConfig) valueMap.get("compValue"));
		}
	}

}
