package com.calnolio.common.dom.dashboard.widgets;

public interface DashboardNavigationManager {
}
