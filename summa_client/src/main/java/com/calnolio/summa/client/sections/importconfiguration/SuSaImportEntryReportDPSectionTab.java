package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import ln.base_data.i18n.UIText;

/**
 * A {@link DPSectionTab} subclass which shows the entry handler report of the section's model in a table.
 * Hyperlinks in the table navigate to the detail panel of the referenced object.
 */
public class SuSaImportEntryReportDPSectionTab extends DPSectionTab {

	private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

	/**
	 * Creates a new {@link SuSaImportEntryReportDPSectionTab}.
	 */
	public SuSaImportEntryReportDPSectionTab() {
		super(UIText.DE("Belege"));
	}

	@Override
	protected void deactivate() {
		// nothing to do
	}

	@Override
	protected void activate() {
		// Reloads the report on every activation, so the table reflects the current model.
		reportViewer.refresh();
	}

	@Override
	protected void initDPSection(DPSection section) {
		// The key selects which report in the section model the table shows.
		this.reportViewer.setModelAndKey(section.getDPSectionModel(), "entryHandlerReport");
		this.reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(section.getDetailPanelContext()));
	}

	@Override
	protected void initUI() {
		// A single cell that grows in both directions, so the table takes all available space.
		add(0, 0, reportViewer, BOTH_FILL);
		addRowToFillIfSpaceAvailable(reportViewer);
        addColToFillIfSpaceAvailable(reportViewer);
	}

}
