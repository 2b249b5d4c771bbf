package com.calnolio.fi_report.export;

public class ReportExporter {
}
