package com.calnolio.common.ide.dashboard;

public class IDEDashboardDataProvider {
}
