/*
 * Shows, in a report table, where the detail panel's current object is used, reading the data from
 * the server each time the tab is activated. initDPSection must run first: it stores the panel
 * context, which activate needs to find the current explorer node and to report errors, and it
 * installs the link handler on the viewer.
 */
package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UsageServlet;

import java.awt.BorderLayout;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * The tab listing where the panel's object is used; the list is read each time the tab is shown
 * and its entries lead to the using objects.
 */
public class UsagesTab extends DPSectionTab {

	/**
	 * Created with the tab and kept for its whole lifetime; each successful activation replaces
	 * the table it shows.
	 */
	private final SimpleTableReportViewer viewer = new SimpleTableReportViewer();
	@Nullable
	private DetailPanelContext context;

	public UsagesTab() {
		super(UIText.DE("Verwendungen"));
		getContentPanel().setLayout(new BorderLayout());
		getContentPanel().add(viewer, BorderLayout.CENTER);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		// Stays null when the section has no context; activate then does nothing.
		context = dpSection.getDetailPanelContext();
		if (context != null) {
			viewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));
		}
	}

	@Override
	protected void activate() {
		Object node = context == null ? null : context.getCurrentExplorerNode();
		// A node that is not an IdentifiableView has no object ID to ask about; returning here
		// leaves the viewer showing its previous table.
		if (!(node instanceof IdentifiableView)) {
			return;
		}
		try {
			viewer.setSimpleTable(ServletAccess.get(UsageServlet.class).readUsageReport(((IdentifiableView) node).getObjectID()));
		} catch (ServerAccessException e) {
			// On failure the viewer keeps its old table and the user sees the error.
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
	}
}
