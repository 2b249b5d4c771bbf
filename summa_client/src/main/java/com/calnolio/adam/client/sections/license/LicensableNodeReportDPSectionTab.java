/*
 * Tab that shows a report of licensed files held in the section model under a key chosen by the
 * caller. Links with the internal protocol navigate to their targets. initDPSection binds the
 * viewer to that key and installs the link handler; initUI places the viewer so it fills the tab.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;

/**
 * A tab showing the report of licensed files
 *
 */
public class LicensableNodeReportDPSectionTab extends DPSectionTab {

	private final String key;
	private final SimpleTableReportViewer reportViewer;

	public LicensableNodeReportDPSectionTab(String key) {
		super(UIText.DE("Lizenzierte Dateien"));
		this.key = key;
		this.reportViewer = new SimpleTableReportViewer();
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		DetailPanelContext context = dpSection.getDetailPanelContext();
		DPSectionModel model = dpSection.getDPSectionModel();
		reportViewer.setModelAndKey(model, this.key);
		reportViewer.setHyperlinkHandler(url -> {
			// Only internal links are followed; any other link is ignored.
			if (InternalURL.startsWithCalnoLioProtocol(url)) {
				context.navigateTo(getBridge().loadNavigationPoint(context, url));
			}
		});
	}

	@Override
	protected void activate() {
	}

	@Override
	protected void deactivate() {
	}

	@Override
	protected void initUI() {
		// Row 0 takes all spare height so the report fills the tab.
		add(0, 0, reportViewer, FormAlignment.BOTH_FILL);
		addRowToFillIfSpaceAvailable(0);
	}

	private static SarahAccessBridge getBridge() {
		// The bridge singleton is looked up inside doPrivileged so the lookup runs with this
		// class's own permissions.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
