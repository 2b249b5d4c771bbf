package com.calnolio.fi_report.serialization;

public class ReportSerializationFactory {
}
