/*
 * Lists the partners the account is used with, as a headline above a report table fed from the
 * section model's "legalEntityPartnerList" key. Hyperlinks in the table navigate through a handler
 * built from that model's context.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import ln.base_data.i18n.UIText;

final class PartnerPropertyTab extends ValueHolderPropertyDPSectionTab {

	private final LNLabel partnerNoticeLabel = LNLabel.createInnerHeadline(UIText.DE("Das Konto wird gegenüber den folgenden Partnern verwendet:"));
	private final SimpleTableReportViewer partnerReportViewer = new SimpleTableReportViewer();

	public PartnerPropertyTab() {
		super(UIText.DE("Partner (DE:MZ)"));
	}

	@Override
	protected void initDPSection(DPSection dPSection) {
		super.initDPSection(dPSection);
		// The viewer is bound once to the model and key here; activate and deactivate add nothing.
		partnerReportViewer.setModelAndKey(dPSection.getDPSectionModel(), "legalEntityPartnerList");
		partnerReportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dPSection.getDPSectionModel().getContext()));
	}

	@Override
	protected void activate() {

	}

	@Override
	protected void deactivate() {

	}

	@Override
	protected void initUI() {
		add(0, 0, partnerNoticeLabel);
		add(0, 1, partnerReportViewer);
	}
}
