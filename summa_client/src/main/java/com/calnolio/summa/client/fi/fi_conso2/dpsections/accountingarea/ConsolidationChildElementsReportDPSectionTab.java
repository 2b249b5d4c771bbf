/*
 * Shows the model's consolidatableReport as a table whose links navigate through the detail panel
 * context. The tab swaps a headline for an empty-folder caption depending on whether the report
 * has rows. initDPSection binds the viewer and listens to that key, so every change reruns
 * updateEmptyState. activate and deactivate do nothing, and nothing here removes the listener.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

public class ConsolidationChildElementsReportDPSectionTab extends
		DPSectionTab {

	private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
	/**
	 * Both labels sit in cell (0,0); updateEmptyState keeps exactly one visible.
	 */
	private final LNLabel emptyLabel = LNLabel.createCaption(UIText
			.DE("Der Ordner enth\u00e4lt keine Elemente."));
	private final LNLabel headlineLabel = LNLabel.createOuterHeadline(UIText
			.DE("Der Ordner enth\u00e4lt folgende Elemente:"));
	private DPSectionModel dpSectionModel;

    private final PropertyChangeListener reportChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateEmptyState();
		}
	};

	public ConsolidationChildElementsReportDPSectionTab() {
		super(UIText.DE("Untergeordnete Elemente"));
	}

	protected void activate() {
		// no-op
	}

	protected void deactivate() {
		// no-op
	}

	protected void initDPSection(DPSection dpSection) {
		dpSectionModel = dpSection.getDPSectionModel();
		reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDetailPanelContext()));
		reportViewer.setModelAndKey(dpSectionModel,
				"consolidatableReport");

		dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener(
				"consolidatableReport",
				reportChangeListener);

		// Run once immediately, because the listener only reacts to later changes of the key.
		updateEmptyState();
	}

	protected void initUI() {
		FormLayout layout = this.getContentPanelLayout();
		layout.add(0, 0, headlineLabel, FormPanel.HORIZONTAL_FILL);
		layout.add(0, 0, emptyLabel, FormPanel.HORIZONTAL_FILL);
		layout.add(0, 1, reportViewer, FormPanel.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(1);
		layout.setRowToCrunchIfNecessary(1, 30);
	}

	private void updateEmptyState() {
		// A report with 0 rows shows the empty caption and hides the headline; with 3 rows the
		// headline shows and the caption hides.
		boolean isEmpty = ((SimpleTableReport) dpSectionModel
				.get("consolidatableReport"))
				.getRowCount() == 0;

		emptyLabel.setVisible(isEmpty);
		headlineLabel.setVisible(!isEmpty);
	}

}
