package com.calnolio.sarah.shared.container;

public class ConsolidationReportContainer {
}
