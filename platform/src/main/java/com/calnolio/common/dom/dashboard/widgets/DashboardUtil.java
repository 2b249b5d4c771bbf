package com.calnolio.common.dom.dashboard.widgets;

public class DashboardUtil {
}
