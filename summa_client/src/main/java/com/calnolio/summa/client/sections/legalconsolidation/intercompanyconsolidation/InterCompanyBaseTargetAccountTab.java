/*
 * Tab labelled with the base and target accounts title whose explorer panel is an
 * InterCompanyAccountExplorerPanel built from the tab's model and context.
 */
package com.calnolio.summa.client.sections.legalconsolidation.intercompanyconsolidation;

import com.calnolio.summa.client.sections.legalconsolidation.AbstractConsolidationConfigAccountTab;
import com.calnolio.summa.client.sections.legalconsolidation.ConsolidationConfigDPSectionExplorerPanel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

final class InterCompanyBaseTargetAccountTab extends AbstractConsolidationConfigAccountTab<InterCompanyConsolidationConfigDPSection> {
	public InterCompanyBaseTargetAccountTab(InterCompanyConsolidationConfigDPSection section) {
		super((Data) UIText.DE("Basis- und Zielkonten"), section);
	}

	@Override
	protected ConsolidationConfigDPSectionExplorerPanel createExplorerPanel() {
		// Each call builds a new panel.
		return new InterCompanyAccountExplorerPanel(getModel(), getContext());
	}
}
