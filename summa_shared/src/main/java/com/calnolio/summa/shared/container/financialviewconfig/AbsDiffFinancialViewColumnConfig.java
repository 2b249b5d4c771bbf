/*
 * Configures a financial view column that shows the absolute difference between a reference value
 * column and a comparison value column. It adds only a highlight flag to the inherited operand
 * references. It threads that flag through copying, remapping from an old config and the
 * string-keyed value map. It reports type code 1 and can be referenced by other columns.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class AbsDiffFinancialViewColumnConfig extends AbstractDiffFinancialViewColumnConfig {

	private boolean highlightColumn;

	/**
	 * Gives no headline and no operand columns, highlighting off, and the default sparkline
	 * settings.
	 */
	public static AbstractFinancialViewColumnConfig getDefaultContainer() {
		return new AbsDiffFinancialViewColumnConfig(null, null, null, false, SparklineConfig.getDefault());
	}

	public AbsDiffFinancialViewColumnConfig(String manualHeadline, ValueFinancialViewColumnConfig refValueColumnConfig,
			ValueFinancialViewColumnConfig compValueColumnConfig, boolean highlightColumn,
			SparklineConfig sparklineConfig) {
		super(manualHeadline, refValueColumnConfig, compValueColumnConfig, sparklineConfig);
		this.highlightColumn = highlightColumn;
	}

	@Override
	public boolean isReferableByOtherColumn() {
		return true;
	}

	@Override
	public AbstractFinancialViewColumnConfig getCopy() {
		// The copy shares the same operand and sparkline objects as this instance.
		AbstractFinancialViewColumnConfig copy = new AbsDiffFinancialViewColumnConfig(this.getManualHeadline(), this.getRefValueColumnConfig(),
				this.getCompValueColumnConfig(), this.highlightColumn, this.getSparklineConfig());
		// The constructor sets the enabled flag from whether the headline is non-null. This call
		// restores the flag's actual current value.
		copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
		return copy;
	}

	public boolean isHighlightColumn() {
		return highlightColumn;
	}

	/**
	 * Returns true only when the flag actually changed.
	 */
	public boolean setHighlightColumn(boolean highlightColumn) {
		if (this.highlightColumn == highlightColumn) {
			return false;
		} else {
			this.highlightColumn = highlightColumn;
			return true;
		}
	}

	@Override
	public boolean containsReferenceOfOldConfig(AbstractFinancialViewColumnConfig config,
			List<AbstractFinancialViewColumnConfig> processed) {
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
		// The old config must be an AbsDiffFinancialViewColumnConfig, or the cast throws
		// ClassCastException.
		highlightColumn = ((AbsDiffFinancialViewColumnConfig) oldColumnConfig).isHighlightColumn();
	}

	@NotNull
	@Override
	public UIText getTypeName() {
		return UIText.DE("Differenz absolut");
	}

	@Override
	public byte getType() {
		return 1;
	}

	@Override
	public Map<String, Object> getValueMap() {
		Map<String, Object> valueMap = super.getValueMap();
		valueMap.put("highlightColumn", highlightColumn);
		return valueMap;
	}

	@Override
	public void fillByValueMap(Map valueMap) {
		super.fillByValueMap(valueMap);
		// When the key is absent, the current flag is kept.
		if (valueMap.containsKey("highlightColumn")) {
			setHighlightColumn((Boolean) valueMap.get("highlightColumn"));
		}
	}

	@Override
	public boolean isAllowedWebReportColumn() {
		return true;
	}

}
