package com.calnolio.adam.client.sections.feature;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the tickets of the selected feature
 */
class TicketsTab extends DPSectionTab {

	/**
	 * This field is set in initDPSection and read by initUI, so initDPSection must run first;
	 * otherwise loadReport gets null.
	 */
	private DPSectionModel sectionModel;

	// ------------------- UI -------------------------------------------------
	private SimpleTableReport report;
	private SimpleTableReportViewer viewer;

	// ==================================================================================================================

	TicketsTab(Data cfg) {
		super(cfg);
		report = new SimpleTableReport();
		viewer = new SimpleTableReportViewer();
		viewer.setVisible(true);
	}

	// ==================================================================================================================
	// DPSectionTab
	// ==================================================================================================================

	@Override
	public Data getTitle() {
		return UIText.DE("Tickets");
	}

	/**
	 * No listeners are registered here, so the table is loaded only once, in initUI.
	 */
	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	protected void initDPSection(DPSection dpSection) {
		sectionModel = dpSection.getDPSectionModel();
		// The viewer is bound to the section model under the same key that loadReport reads.
		viewer.setModelAndKey(sectionModel, "featureContainer");
	}

	@Override
	protected void initUI() {
		FormLayout layout = getContentPanelLayout();
		// The viewer first gets the empty report from the constructor, which is then replaced by
		// the section model's report.
		viewer.setSimpleTable(report);
		layout.add(0, 0, viewer, HORIZONTAL_FILL);

		loadReport(sectionModel);
	}

	private void loadReport(@NotNull DPSectionModel sourceModel) {
		// The value stored under featureContainer is cast to SimpleTableReport and shown instead
		// of the field's empty report; the field itself is not changed.
		SimpleTableReport report = (SimpleTableReport) sourceModel.get("featureContainer");
		viewer.setSimpleTable(report);

	}
}
