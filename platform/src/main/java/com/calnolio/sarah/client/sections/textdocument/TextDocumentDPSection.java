package com.calnolio.sarah.client.sections.textdocument;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.awt.BorderLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * The detail panel of a text document (such as a development feature's Konzeption): its text, the
 * document the node hands under "mediaDocument", edited in Bearbeiten and kept by Speichern; the
 * text fills the panel and scrolls on its own.
 */
public class TextDocumentDPSection extends NonScrollingDPSection {

	private final DescriptionDPSectionTab textTab = new DescriptionDPSectionTab(UIText.DE("Text"), "mediaDocument", "name", () -> true);
	private DPSectionTabManager tabManager;

	@Override
	public Class<? extends DPSectionModel> getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		tabManager = new DPSectionTabManager(textTab, new DPSectionTab[0]);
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
		Object node = getDetailPanelContext() == null ? null : getDetailPanelContext().getCurrentExplorerNode();
		return node instanceof IdentifiableView ? Text.safeValueOf(((IdentifiableView) node).getName()) : Text.NIL;
	}
}
