/*
 * Supplies only the traffic light type name and its formula text to AbstractDiffColumnConfigPanel.
 * All editing, layout and refresh behaviour comes from that base class unchanged.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a panel for a traffic light column of a financial view.
 */

class TrafficLightColumnConfigPanel extends AbstractDiffColumnConfigPanel implements ColumnConfigPanelInterface {

	public TrafficLightColumnConfigPanel(DPSectionModel model) {
		super(model);
	}

	@Override
	@NotNull
	public UIText getTypeName() {
		return UIText.DE("Ampel");
	}

	@Override
	@NotNull
	public UIText getFormulaDescription() {
		return UIText.DE("(Vergleichswert - Referenzwert) / Referenzwert");
	}
}
