/*
 * Shows a read-only report in a tab that fills all the space it is given, bound to the section
 * model's "report" key. Activation needs no work.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.i18n.UIText;

final class SummaryDPSectionTab extends DPSectionTab {

	private final SimpleTableReportViewer reportViewer;
	
	SummaryDPSectionTab() {
		super(UIText.DE("Zusammenfassung"));
		this.reportViewer = new SimpleTableReportViewer();
	}

	@Override
	protected void activate() {
		// Nothing.
	}

	@Override
	protected void deactivate() {
		// Nothing.
	}

	@Override
	protected void initDPSection(final DPSection dpSection) {
		final DPSectionModel model = dpSection.getDPSectionModel();
		// Binding happens once per initDPSection. After that the viewer reads its content from the
		// model's "report" key.
		this.reportViewer.setModelAndKey(model, "report");
	}

	@Override
	protected void initUI() {
		FormLayout layout = this.getContentPanelLayout();
		// The single cell grows in both directions and may shrink in height down to 30.
		layout.add(0, 0, this.reportViewer, FormPanel.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(0);
		layout.setRowToCrunchIfNecessary(0, 30);
	}

}
