/*
 * Detail section for a style sheet node that supplies its general panel, model class, title and
 * icon, and forwards activate and deactivate to that panel after the superclass has handled them.
 */
package com.calnolio.summa.client.sections.stylesheet;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.client.sections.AbstractDOMDPSectionGeneralPanel;
import com.calnolio.summa.client.sections.dom.AbstractPersistentDOMNodeDPSection;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class StyleSheetNodeDPSection extends AbstractPersistentDOMNodeDPSection {
	
	private StyleSheetGeneralPanel generalPanel;

	@Override
	protected AbstractDOMDPSectionGeneralPanel createGeneralPanel(DPSectionModel model) {
		// Creates the panel once and then reuses it. activate and deactivate dereference
		// generalPanel, so createGeneralPanel must have run before either of them.
		if (generalPanel == null) {
			generalPanel = new StyleSheetGeneralPanel(model);
		}
		return generalPanel;
	}

	public Class getDPSectionModelClass() {
		return StyleSheetNodeDPSectionModel.class;
	}

	@Override
	public Data getTitle() {
		return DE("Stilvorlage");
	}

	@NotNull
	public Symbol getSymbol() {
		return Symbol.STYLE_SHEET_16;
	}

	@Override
	public void activate() {
		super.activate();
		generalPanel.activate();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		generalPanel.deactivate();
	}
}
