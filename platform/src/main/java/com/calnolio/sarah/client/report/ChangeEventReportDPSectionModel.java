package com.calnolio.sarah.client.report;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

/**
 * The model of a change event report: the search category, the users and the time span searched,
 * and the objects the search is limited to ("contextContainer"), as the server hands them out.
 */
public abstract class ChangeEventReportDPSectionModel extends DefaultDPSectionModel {
}
