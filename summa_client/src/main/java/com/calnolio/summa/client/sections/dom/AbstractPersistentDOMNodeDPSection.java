/*
 * Lays out a non-scrolling detail panel for a persisted document node: a general panel from the
 * subclass sits above a tab manager whose only tab is a description tab bound to
 * "descriptionMediaDocument" and "name". initDPSection must run before activate, deactivate or
 * setUsableComponents, because those methods use the two fields it creates.
 */
package com.calnolio.summa.client.sections.dom;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.AbstractDOMDPSectionGeneralPanel;

public abstract class AbstractPersistentDOMNodeDPSection extends NonScrollingDPSection {
	
	private DPSectionTabManager tabManager;
	private AbstractDOMDPSectionGeneralPanel generalPanel;

	/**
	 * Erstellt einen {@code AbstractDOMDPSectionGeneralPanel} zum übergebenen Model.
	 * 
	 * @param model Das Model, welches im {@link AbstractDOMDPSectionGeneralPanel} übergeben werden soll.
	 * @return Den erstellten {@code AbstractDOMDPSectionGeneralPanel}.
	 */
	protected abstract AbstractDOMDPSectionGeneralPanel createGeneralPanel(
		DPSectionModel model);
	
	@Override
	public void initDPSection() {
		super.initDPSection();
		
		// The panel is created and then initialised with the same model; both steps must happen
		// before layoutComponents adds it.
		generalPanel = createGeneralPanel(getDPSectionModel());
		generalPanel.initGeneralPanel(getDPSectionModel());
				
		// The empty array leaves the description tab as the only tab.
		tabManager = new DPSectionTabManager(
			new DescriptionDPSectionTab("descriptionMediaDocument",
				"name"), new DPSectionTab[0]);
		// The tab manager is initialised against this section before its UI component is taken for
		// the layout.
		tabManager.initDPSection(this);
				
		layoutComponents();
	}
	
	/**
	 * Neither activate nor deactivate calls the super method; only the tab manager is switched.
	 */
	@Override
	public void activate() {
		//activate tab manager
		tabManager.activate();
	}
	
	@Override
	public void deactivate() {
		tabManager.deactivate();
	}
	
	@Override
	public void setUsableComponents(boolean usable) {
		super.setUsableComponents(usable);
		// Usability is passed on to both children, so the whole form is enabled or disabled
		// together.
		generalPanel.setUsable(usable);
		tabManager.setUsable(usable);
	}

	/**
	 * Rows are stacked in call order, with the general panel on top and the tabs below.
	 */
	private void layoutComponents() {
		VerticalFormFlowLayout verticalFormFlowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
		verticalFormFlowLayout.addRow(generalPanel);
		verticalFormFlowLayout.addRow(tabManager.getUIComponent());
	}

}
