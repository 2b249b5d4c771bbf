package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.sarah.client.report.ChangeEventReportDPSectionModel;

/**
 * a data model holding attributes of the Summa flavor of the change event
 * report
 */
public final class SummaChangeEventReportDPSectionModel extends
		ChangeEventReportDPSectionModel {

}
