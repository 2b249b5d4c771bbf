package com.calnolio.fi_report.export;

public enum ExportTypeDefaults {
}
