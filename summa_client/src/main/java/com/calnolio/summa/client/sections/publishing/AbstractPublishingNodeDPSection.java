/*
 * Detail panel section that shows a general panel above a tab area for a publishing node, backed
 * by a script section model. initDPSection builds both parts through the abstract factory methods,
 * initialises the general panel with the section model, and stacks the two as rows. Activation,
 * deactivation and usability are passed on to the tab manager and the general panel, so
 * initDPSection must run before any of these.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.sections.script.dpsections.ScriptDPSectionModel;

public abstract class AbstractPublishingNodeDPSection extends NonScrollingDPSection {

	private PublishingGeneralPanel generalPanel;
	private DPSectionTabManager tabManager;

	/**
	 * Subclasses may return a subclass of ScriptDPSectionModel; getDPSectionModel casts to
	 * ScriptDPSectionModel.
	 */
	public Class<?> getDPSectionModelClass() {
		return ScriptDPSectionModel.class;
	}

	@Override
	public ScriptDPSectionModel getDPSectionModel() {
		return (ScriptDPSectionModel) super.getDPSectionModel();
	}

	@Override
	public void initDPSection() {
		super.initDPSection();

		// The tab manager is initialised before the general panel, and buildLayout needs both.
		tabManager = createDPSectionTabManager();
		tabManager.initDPSection(this);
		generalPanel = createGeneralPanel();
		generalPanel.initGeneralPanel(getDPSectionModel());

		buildLayout();
	}

	@Override
	public void setUsableComponents(boolean isUsable) {
		generalPanel.setUsable(isUsable);
		tabManager.setUsable(isUsable);
	}

	@Override
	public void activate() {
		super.activate();
		tabManager.activate();
		generalPanel.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		tabManager.deactivate();
		generalPanel.deactivate();
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
	}

	protected abstract DPSectionTabManager createDPSectionTabManager();
	
	protected abstract PublishingGeneralPanel createGeneralPanel();
	
	/**
	 * The tabs' UI is built before the layout asks for its component.
	 */
	private void buildLayout() {
		tabManager.initUI();

		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(generalPanel);
		layout.addRow(tabManager.getUIComponent());
	}
}
