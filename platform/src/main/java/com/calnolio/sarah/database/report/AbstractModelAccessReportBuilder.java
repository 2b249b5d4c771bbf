package com.calnolio.sarah.database.report;

public abstract class AbstractModelAccessReportBuilder {
}
