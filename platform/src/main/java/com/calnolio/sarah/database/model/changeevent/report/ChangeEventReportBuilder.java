package com.calnolio.sarah.database.model.changeevent.report;

import com.calnolio.changeevent.database.model.ChangeEventSearchConfigSimpleTableReportCreator;
import com.calnolio.changeevent.database.model.ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.shared.container.report.ChangeEventReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a change event report: the table of the events the search configuration finds, with all
 * columns shown.
 */
public class ChangeEventReportBuilder extends ReportBuilder {

	private final ChangeEventSearchConfig searchConfig;

	public ChangeEventReportBuilder(long reportNodeOID, @NotNull ChangeEventSearchConfig searchConfig) {
		super(reportNodeOID);
		this.searchConfig = searchConfig;
	}

	/** The result holds no table where the search found no event. */
	@NotNull
	@Override
	public ReportResultContainer generate(@NotNull ProcessLogger logger, @NotNull ReportAdditionalParams additionalParams) {
		SimpleTableReport report = new ChangeEventSearchConfigSimpleTableReportCreator(searchConfig, true, true, true, true,
				true, true, true, true).create(null);
		return new ChangeEventReportResultContainer(report.getRowCount() == 0 ? null : report);
	}
}
