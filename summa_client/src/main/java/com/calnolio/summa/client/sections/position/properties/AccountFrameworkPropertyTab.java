/*
 * Hosts the read-only account framework and number range panel as a detail tab. The panel is
 * placed in initUI and bound to the section model in initDPSection. From then on it keeps itself
 * current through its own model listener, so activate and deactivate have nothing to do.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.borders.EmptyFormPanelBorder;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import ln.base_data.i18n.UIText;

/**
 * A tab displaying the account frameworks and number ranges assigned to the position.
 */
final class AccountFrameworkPropertyTab extends ValueHolderPropertyDPSectionTab {

	private final AccountFrameworkRangePanel accountFrameworkPanel;

	AccountFrameworkPropertyTab() {
		super(UIText.DE("Kontenrahmen"));
		accountFrameworkPanel = new AccountFrameworkRangePanel();
	}

	@Override
	public boolean shouldSetUsable(Usable element, boolean usable) {
		// Passes the requested usability through unchanged for every element.
		return usable;
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		// Propagates the same flag into the embedded panel after the base class has applied it.
		LNSwingUtilities.updateUsability(accountFrameworkPanel, this, usable);
	}

	@Override
	protected void initUI() {
		add(0, 0, accountFrameworkPanel, FormAlignment.BOTH_FILL);
	}

	@Override
	protected void initDPSection(DPSection dPSection) {
		super.initDPSection(dPSection);
		accountFrameworkPanel.setDPSectionModel(getModel());
		accountFrameworkPanel.setBorder(new EmptyFormPanelBorder(accountFrameworkPanel));
	}

	@Override
	protected void activate() {
	}

	@Override
	protected void deactivate() {
	}
}
