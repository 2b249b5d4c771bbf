package com.calnolio.sarah.shared.container.report;

public class ChangeEventReportResultContainer {
}
