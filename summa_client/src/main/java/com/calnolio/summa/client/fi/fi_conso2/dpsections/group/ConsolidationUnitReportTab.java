/*
 * Shows a table report inside a detail-panel section tab, under a caption, and routes hyperlinks
 * in the report through the section's detail panel context.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Tab showing a report of the consolidation units the consolidation area is divided into.
 */
final class ConsolidationUnitReportTab extends DPSectionTab {

	/**
	 * Created once with the tab and reused; initDPSection configures it and initUI places it in
	 * the layout.
	 */
	private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
	ConsolidationUnitReportTab() {
		super((Data) UIText.DE("Konsolidierungseinheiten"));
	}

	protected void initDPSection(DPSection dpSection) {
		reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDetailPanelContext()));
		// The viewer reads its data from the section's model under the key
		// "consolidationUnitReport".
		reportViewer.setModelAndKey(dpSection.getDPSectionModel(), "consolidationUnitReport");
	}

	protected void activate() {
		// nothing to do
	}

	protected void deactivate() {
		// nothing to do
	}

	protected void initUI() {
		// The layout holds two rows in order: the caption first, then the report viewer added as a
		// crunchable row.
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault(this);
		layout.addRow(LNLabel.createCaption((Data) UIText.DE("Der Konsolidierungskreis ist in folgende Konsolidierungseinheiten unterteilt:")));
		layout.addCrunchableRow(reportViewer, 20);
	}
}
