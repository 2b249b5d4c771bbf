/*
 * Detail panel section for scene library nodes. It stacks a dashboard general panel, created
 * without a preview handler, above a tab manager holding a description tab, and forwards lifecycle
 * calls to them. Title and symbol come from the node meta info registered for the scene library
 * node ID. The constructor builds the layout once; initDPSection then initialises the tabs and
 * hands the section model to the general panel.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.sections.script.panels.ScriptGeneralPanel;
import com.calnolio.summa.shared.NodeIDs;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class SceneLibraryNodeDPSection extends NonScrollingDPSection {
	
	private final ScriptGeneralPanel generalPanel;
	private final DPSectionTabManager tabManager;
	
	public SceneLibraryNodeDPSection() {
		// With a null preview handler, the designer action opened from this section receives no
		// preview database handler.
		generalPanel = new DashboardScriptGeneralPanel(null);
		tabManager = new DPSectionTabManager(new DescriptionDPSectionTab("mediaDocument", "name"));
		
		buildLayout();
	}
	
	public Class getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}
	
	@Override
	public Data getTitle() {
		return (Data) NodeMetaInfo.getNodeMetaInfo(NodeIDs.SCENE_LIBRARY_NODE).getTypeName();
	}
	
	public @NotNull Symbol getSymbol() {
		return NodeMetaInfo.getNodeMetaInfo(NodeIDs.SCENE_LIBRARY_NODE).getSymbol();
	}
		
	@Override
	public void initDPSection() {
		super.initDPSection();
		tabManager.initDPSection(this);
		generalPanel.initGeneralPanel(getDPSectionModel());
	}

	@Override
	public void activate() {
		super.activate();
		// Activation and deactivation reach only the tab manager; the general panel takes part
		// only in usability changes.
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		tabManager.deactivate();
	}

	@Override
	public void setUsableComponents(boolean usable) {
		super.setUsableComponents(usable);
		tabManager.setUsable(usable);
		generalPanel.setUsable(usable);
	}
	
	private void buildLayout() {
        // initUI runs first so that getUIComponent has a component to add as the second row, below
        // the general panel.
        tabManager.initUI();
		
		VerticalFormFlowLayout resourceListLayout = VerticalFormFlowLayout.createForDetailPanel(this);
		resourceListLayout.addRow(generalPanel);
		resourceListLayout.addRow(tabManager.getUIComponent());
        
	}
	
}
