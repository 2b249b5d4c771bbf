package com.calnolio.fi_report;

public class Report {
}
