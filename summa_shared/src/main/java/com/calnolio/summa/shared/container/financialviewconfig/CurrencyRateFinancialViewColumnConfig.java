/*
 * Configures a currency rate column that builds on a reference and a comparison value column. It
 * has no sparkline config, reports type code 6 and is excluded from web reports.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class CurrencyRateFinancialViewColumnConfig extends AbstractDiffFinancialViewColumnConfig {

	public static CurrencyRateFinancialViewColumnConfig getDefaultContainer() {
		return new CurrencyRateFinancialViewColumnConfig(null, null, null);
	}

	public CurrencyRateFinancialViewColumnConfig(String manualHeadline,
			ValueFinancialViewColumnConfig refValue, ValueFinancialViewColumnConfig compValue) {
		// Passes null for the sparkline config, so the sparkline keys never appear in the value
		// map.
		super(manualHeadline, refValue, compValue, null);
	}

	@NotNull
	@Override
	public UIText getTypeName() {
		return UIText.DE("Kurs");
	}

	@Override
	public byte getType() {
		return 6;
	}

	@Override
	public AbstractFinancialViewColumnConfig getCopy() {
		// The copy shares both operand objects and restores the headline enabled flag afterwards.
		AbstractFinancialViewColumnConfig copy = new CurrencyRateFinancialViewColumnConfig(this.getManualHeadline(), getRefValueColumnConfig(),
				getCompValueColumnConfig());
		copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
		return copy;
	}

	@Override
	public boolean isAllowedWebReportColumn() {
		return false;
	}

}
