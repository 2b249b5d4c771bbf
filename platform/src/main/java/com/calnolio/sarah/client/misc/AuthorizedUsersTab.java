package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;

import java.awt.BorderLayout;

import ln.base_data.i18n.UIText;

/**
 * The tab listing the users allowed to work with the element's workspace: the report the section
 * model holds under {@link #KEY}.
 */
public class AuthorizedUsersTab extends DPSectionTab {

	/** The key of the report of the authorized users in the section model. */
	public static final String KEY = "authorizedUsers";

	private final SimpleTableReportViewer viewer = new SimpleTableReportViewer();

	public AuthorizedUsersTab() {
		super(UIText.DE("Berechtigte Benutzer"), false);
		viewer.setCellEditorHandler(new UserSimpleTableReportCellHandler());
		getContentPanel().setLayout(new BorderLayout());
		getContentPanel().add(viewer, BorderLayout.CENTER);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		viewer.setModelAndKey(dpSection.getDPSectionModel(), KEY);
	}
}
