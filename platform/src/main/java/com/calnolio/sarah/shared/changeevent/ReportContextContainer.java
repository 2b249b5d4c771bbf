package com.calnolio.sarah.shared.changeevent;

public class ReportContextContainer {
}
