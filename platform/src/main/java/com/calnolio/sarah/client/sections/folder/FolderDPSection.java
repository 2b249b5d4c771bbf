/*
 * Shows one folder's description in a detail panel through a tab manager. The tab manager is
 * created in initDPSection, so that must run before activate or deactivate, which would otherwise
 * fail on a null manager. The title names the folder currently selected in the explorer.
 */
package com.calnolio.sarah.client.sections.folder;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import java.awt.BorderLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * The detail panel of a folder: its description.
 */
public class FolderDPSection extends DPSection {

	private final DescriptionDPSectionTab descriptionTab = new DescriptionDPSectionTab("descriptionMediaDocument", "name");
	private DPSectionTabManager tabManager;

	@Override
	public Class<? extends DPSectionModel> getDPSectionModelClass() {
		// The folder controller restricts this model's mode, e.g. to read access.
		return FolderDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		// The description tab is the only tab; the empty array adds no others.
		tabManager = new DPSectionTabManager(descriptionTab, new DPSectionTab[0]);
		tabManager.initDPSection(this);
		add(tabManager.getUIComponent(), BorderLayout.CENTER);
	}

	@Override
	public void activate() {
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
	}

	@Override
	public Data getTitle() {
		// Without a detail panel context, or when the node is not an IdentifiableView, the title
		// is Text.NIL; otherwise the node's name fills the "%1" slot.
		Object node = getDetailPanelContext() == null ? null : getDetailPanelContext().getCurrentExplorerNode();
		return node instanceof IdentifiableView ? UIText.textDE("Ordner %1").param("%1", ((IdentifiableView) node).getName()).build() : Text.NIL;
	}
}
