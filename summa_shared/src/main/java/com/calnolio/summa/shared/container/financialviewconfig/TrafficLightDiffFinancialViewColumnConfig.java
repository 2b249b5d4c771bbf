/*
 * Configures a difference column shown as a traffic light. It is built from a reference value
 * column and a comparison value column, which are handed to the shared difference base class.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Difference configuration for display in a traffic light
 */
public class TrafficLightDiffFinancialViewColumnConfig extends AbstractDiffFinancialViewColumnConfig {

	public static AbstractFinancialViewColumnConfig getDefaultContainer() {
		// The default has no headline and no value columns yet.
		return new TrafficLightDiffFinancialViewColumnConfig(null, null, null);
	}
	
	public TrafficLightDiffFinancialViewColumnConfig(String manualHeadline, ValueFinancialViewColumnConfig refValueColumnConfig, ValueFinancialViewColumnConfig compValueColumnConfig) {
		super(manualHeadline, refValueColumnConfig, compValueColumnConfig, null);
	}

	@Override
	public boolean isReferableByOtherColumn() {
		return true;
	}

	@Override
	public AbstractFinancialViewColumnConfig getCopy() {
		// The copy points at the same two value column objects, not at copies of them. The
		// manual-headline-enabled flag is carried over separately.
		AbstractFinancialViewColumnConfig copy = new TrafficLightDiffFinancialViewColumnConfig(getManualHeadline(), getRefValueColumnConfig(), getCompValueColumnConfig());
		copy.setManualHeadlineEnabled(isManualHeadlineEnabled());
		return copy;
	}
	
	@NotNull
	@Override
	public UIText getTypeName() {
		return UIText.DE("Ampel");
	}

	@Override
	public byte getType() {
		return 3;
	}

	@Override
	public boolean isAllowedWebReportColumn() {
		return false;
	}
}
