package com.calnolio.sarah.database.model.changeevent.report;

public class ChangeEventReportBuilder {
}
