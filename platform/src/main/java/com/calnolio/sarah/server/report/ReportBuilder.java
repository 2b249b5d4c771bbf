package com.calnolio.sarah.server.report;

public class ReportBuilder {
}
