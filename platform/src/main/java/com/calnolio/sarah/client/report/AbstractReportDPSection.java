package com.calnolio.sarah.client.report;

public abstract class AbstractReportDPSection {
}
