package com.calnolio.sarah.database.report;

import java.util.Map;

import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The stored settings of a report (kept by its report node), which make its builder.
 */
public interface ReportConfig {

	/** The builder that makes one run of the report. */
	@NotNull
	ReportBuilder createReportBuilder(@NotNull ReportExecutor executor);

	/** The ID of the kind of report (see ReportMetaInfo). */
	int getReportMetaInfoID();

	void fillPanelData(@NotNull Map<String, Object> panelData);

	void setPanelData(@NotNull Map<String, Object> panelData);

	@NotNull
	NodePermissionContainer getNodePermissionContainer();

	@NotNull
	DPSectionJavaClassNameInfo getDPSectionJavaClassNames();

	/** A copy of the settings for another report node. */
	@NotNull
	ReportConfig createCopy(@NotNull ReportNode<?> node);

	@NotNull
	LNElement getLNXMLElement(@NotNull String tagName);
}
